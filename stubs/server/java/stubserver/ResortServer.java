/*
 * Stand-in for the resort's web services, which can't be had: UserService.svc, AxessService.svc,
 * ShopService.svc, webservices/Service.asmx and the image paths, as stubs/hosts points the app's
 * host names at this machine. One HTTP server on port 80 of the loopback address, routing on the
 * path alone, its state in memory (data), seeded from stubs/server/data.json (read relative to the
 * working directory). Rides are stored as days back from today; a ride's vertical metres are its
 * lift's drop. Passwords are stored and compared in the form the app sends (hex SHA-1).
 * Seeded users: anna@example.com / hemlig (1001), bertil@example.com / bertil1 (1002),
 * cecilia@example.com / cecilia1 (1003).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request runs handle, which holds the ResortServer class lock while route builds the answer,
 * so code that holds that lock (as the tests do around an activity's start) delays every answer
 * until it lets go; start and reset take the same lock. route picks a handler by path: .svc calls
 * read the body as JSON (an empty body counts as {}) and wrap svc's value as "<method>Result",
 * with null sent as JSON null; Service.asmx calls parse the query string and wrap asmx's array as
 * "d"; image paths give a stored picture or placeholder.png. A path no handler knows gets 404, and
 * a thrown exception gets 500 with its text. All handlers read and change the one shared data
 * object, which reset replaces wholesale.
 */
public class ResortServer {

	public static final String DIR = "stubs/server/";

	/** The server's state: the data file's content plus "images" (name: base64) and "baskets" (Guid: basket). */
	public static JSONObject data;

	private static HttpServer server;
	private static final Object UNKNOWN = new Object();
	private static final Pattern SVC = Pattern.compile("/(\\w+)\\.svc/(\\w+)$");
	private static final Pattern ASMX = Pattern.compile("/Service\\.asmx/(\\w+)$");
	private static final Pattern USER_IMAGE = Pattern.compile("^/imaging/(user|usersmall)/(.+)$");
	private static final Pattern PIN_IMAGE = Pattern.compile("^/bilder/pins/(\\d+)(_bw)?\\.png$");

	/** Starts the server once; its threads are daemons. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			reset();
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			s.createContext("/", ResortServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ResortServer");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (Exception e) {
			throw new IllegalStateException("ResortServer did not start", e);
		}
	}

	/** Reseeds the state from the data file. */
	public static synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8));
			data.put("images", new JSONObject());
			data.put("baskets", new JSONObject());
		} catch (Exception e) {
			throw new IllegalStateException("ResortServer could not read " + DIR + "data.json", e);
		}
	}

	private static void handle(HttpExchange ex) {
		int code = 200;
		byte[] out;
		try {
			synchronized (ResortServer.class) {
				out = route(ex);
			}
			if (out == null) {
				code = 404;
				out = "Not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		try (OutputStream os = ex.getResponseBody()) {
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			os.write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The answer's bytes, its content type set; null for an unknown path. */
	private static byte[] route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Matcher m = SVC.matcher(path);
		if (m.find()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = ex.getRequestBody().read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
			Object result = svc(m.group(1) + "." + m.group(2), new JSONObject(body.isEmpty() ? "{}" : body));
			return result == UNKNOWN ? null : json(ex, new JSONObject().put(m.group(2) + "Result", result == null ? JSONObject.NULL : result));
		}
		m = ASMX.matcher(path);
		if (m.find()) {
			Map<String, String> query = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			JSONArray d = asmx(m.group(1), query);
			return d == null ? null : json(ex, new JSONObject().put("d", d));
		}
		m = USER_IMAGE.matcher(path);
		if (m.matches()) {
			JSONObject images = data.getJSONObject("images");
			if (images.has(m.group(2))) {
				return image(ex, "image/jpeg", Base64.getMimeDecoder().decode(images.getString(m.group(2))));
			}
			return find("users", "ImageGuid", m.group(2)) != null ? placeholder(ex) : null;
		}
		m = PIN_IMAGE.matcher(path);
		if ((m.matches() && find("pins", "PinId", m.group(1)) != null) || find("restaurants", "Image", path) != null
				|| path.startsWith("/webcam/") || path.startsWith("/weather/")) {
			return placeholder(ex);
		}
		return null;
	}

	private static Object svc(String call, JSONObject in) throws Exception {
		JSONObject u = find("users", "Id", in.optString("id"));
		switch (call) {
		case "UserService.GetLatestVersion":
			return data.getInt("latestVersion");
		case "UserService.Login":
			u = find("users", "EmailAddress", in.optString("username"));
			if (u == null || !u.optString("Password").equals(in.optString("password"))) {
				return error("Fel e-postadress eller lösenord");
			}
			return new JSONObject(u, new String[] { "Id", "FirstName", "LastName", "EmailAddress", "ChipId", "ImageGuid", "ShowOnTopList" })
					.put("ErrorMessage", JSONObject.NULL);
		case "UserService.CreateUser":
			if (find("users", "EmailAddress", in.optString("emailAddress")) != null) {
				return error("E-postadressen används redan");
			}
			JSONArray users = data.getJSONArray("users");
			int id = 0;
			for (int i = 0; i < users.length(); i++) {
				id = Math.max(id, users.getJSONObject(i).optInt("Id"));
			}
			u = new JSONObject().put("Id", id + 1).put("Password", in.optString("password")).put("ImageGuid", "");
			profile(u, in);
			if (!in.optString("base64image").isEmpty()) {
				saveImage(u, in.optString("base64image"));
			}
			users.put(u);
			return new JSONObject(u, new String[] { "Id", "FirstName", "LastName", "ShowOnTopList" }).put("ErrorMessage", JSONObject.NULL);
		case "UserService.UpdateUser":
			if (u == null) {
				return error("Okänd användare");
			}
			if (!in.optString("newPassword").isEmpty()) {
				if (!u.optString("Password").equals(in.optString("oldPassword"))) {
					return error("Fel lösenord");
				}
				u.put("Password", in.optString("newPassword"));
			}
			profile(u, in);
			return new JSONObject().put("ErrorMessage", JSONObject.NULL);
		case "UserService.ResetPassword":
			u = find("users", "EmailAddress", in.optString("emailAddress"));
			if (u == null) {
				return false;
			}
			StringBuilder password = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 8; i++) {
				password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
			}
			System.out.println("ResetPassword " + u.optString("EmailAddress") + ": " + password);
			u.put("Password", sha1(password.toString()));
			return true;
		case "UserService.SaveCustomerImage":
			return u == null ? null : "E:\\System\\apps.service.example\\" + saveImage(u, in.optString("base64image"));
		case "UserService.AddUserFacebook":
			if (u != null) {
				u.put("FacebookId", in.optString("facebookId")).put("FacebookToken", in.optString("facebookToken"));
			}
			return u != null;
		case "UserService.RemoveUserFacebook":
			if (u != null) {
				u.remove("FacebookId");
				u.remove("FacebookToken");
			}
			return u != null;
		case "UserService.GetFacebookFriends":
			JSONArray friends = new JSONArray();
			users = data.getJSONArray("users");
			for (int i = 0; u != null && u.has("FacebookId") && i < users.length(); i++) {
				JSONObject f = users.getJSONObject(i);
				if (f != u && f.has("FacebookId")) {
					TreeMap<LocalDate, int[]> days = days(f, LocalDate.now(), 36500);
					friends.put(new JSONObject(f, new String[] { "Id", "FirstName", "LastName", "ImageGuid" })
							.put("LastSkiDay", days.isEmpty() ? JSONObject.NULL : date(days.lastKey(), 12)));
				}
			}
			return friends;
		case "UserService.UpdateSkiData":
			return u != null;
		case "UserService.GetVerticalFeetToday":
			return u == null ? null : sums(days(u, LocalDate.now(), 0).values());
		case "UserService.GetVerticalFeetLastDay":
			TreeMap<LocalDate, int[]> before = u == null ? new TreeMap<LocalDate, int[]>() : days(u, LocalDate.now().minusDays(1), 36500);
			return before.isEmpty() ? null : sums(Collections.singletonList(before.lastEntry().getValue())).put("Date", date(before.lastKey(), 12));
		case "UserService.GetVerticalFeet":
			if (u == null) {
				return null;
			}
			TreeMap<LocalDate, int[]> span = days(u, LocalDate.now(), in.optInt("daysbackintime"));
			return sums(span.values()).put("UniqueDays", span.size());
		case "UserService.GetTakenUserPins":
			JSONArray pins = data.getJSONArray("pins"), result = new JSONArray();
			for (int i = 0; i < pins.length(); i++) {
				JSONObject p = pins.getJSONObject(i);
				JSONObject taken = u == null ? null : find(u.optJSONArray("Pins"), "PinId", p.optString("PinId"));
				result.put(new JSONObject(p, new String[] { "PinId", "Name", "Description" })
						.put("CreatedDate", taken == null ? "/Date(0+0100)/" : date(LocalDate.now().minusDays(taken.getInt("DaysBack")), 12))
						.put("Taken", taken != null)
						.put("New", taken != null && taken.getInt("DaysBack") == 0));
			}
			return result;
		case "UserService.GetVerticalFeetTopList":
		case "UserService.GetVerticalFeetTopListMost":
			return topList(in, call.endsWith("Most"));
		case "AxessService.CheckValid":
		case "AxessService.CheckValidShop":
			String chip = chip(in.optString("chipId"));
			JSONArray chips = data.getJSONArray("chips");
			for (int i = 0; i < chips.length(); i++) {
				if (!chip.isEmpty() && chip.equals(chip(chips.getString(i)))) {
					return true;
				}
			}
			return false;
		case "ShopService.GetSkipasses":
			JSONArray products = data.getJSONArray("products"), passes = new JSONArray();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				if (p.getInt("MinAge") <= in.optInt("age") && in.optInt("age") <= p.getInt("MaxAge")) {
					passes.put(new JSONObject(p, new String[] { "SaleProductId", "Name", "Price" }));
				}
			}
			return passes;
		case "ShopService.CreateCustomerBasketComplete":
			JSONArray items = in.optJSONArray("bpDTOList");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject p = find("products", "SaleProductId", items.getJSONObject(i).optString("SaleProductId"));
				if (p == null || p.getInt("Price") != items.getJSONObject(i).optInt("Price", -1)) {
					return null;
				}
			}
			String guid = UUID.randomUUID().toString();
			data.getJSONObject("baskets").put(guid, in.put("Guid", guid));
			return new JSONObject().put("Guid", guid);
		default:
			return UNKNOWN;
		}
	}

	private static JSONArray asmx(String method, Map<String, String> query) throws Exception {
		JSONArray d = new JSONArray();
		switch (method) {
		case "GetPageText":
			String text = data.getJSONObject("pages").optString(String.valueOf(query.get("pageID")), null);
			return text == null ? d : d.put(new JSONObject().put("Text", text));
		case "GetRestaurants":
			JSONArray restaurants = data.getJSONArray("restaurants");
			for (int i = 0; i < restaurants.length(); i++) {
				d.put(new JSONObject(restaurants.getJSONObject(i), new String[] { "ID", "Name", "Image", "ShortText", "Open", "FullText" }));
			}
			return d;
		case "GetMenu":
			JSONObject r = find("restaurants", "ID", String.valueOf(query.get("restaurantId")));
			return r == null ? d : r.getJSONArray("Menu");
		case "GetWeather":
			JSONArray forecast = data.getJSONArray("forecast");
			for (int i = 0; i < forecast.length(); i++) {
				JSONObject f = forecast.getJSONObject(i);
				LocalDate day = LocalDate.now().plusDays(f.getInt("Day"));
				d.put(new JSONObject(f, new String[] { "Icon", "Temp", "Rain", "Wind" })
						.put("Start", date(day, f.getInt("From"))).put("End", date(day, f.getInt("To"))));
			}
			return d;
		case "GetSlopeStatus":
			return d.put(new JSONObject().put("SnowDepth", data.getInt("snowDepth"))
					.put("LiftsOpen", open("lifts")).put("LiftsTotal", data.getJSONArray("lifts").length())
					.put("SlopesOpen", open("slopes")).put("SlopesTotal", data.getJSONArray("slopes").length()));
		default:
			return null;
		}
	}

	/** Sums over the users who show on toplists, from date back daysbackintime days, best first. */
	private static JSONArray topList(JSONObject in, boolean bestDay) throws Exception {
		Matcher m = Pattern.compile("-?\\d+").matcher(in.optString("date"));
		LocalDate last = m.find() ? Instant.ofEpochMilli(Long.parseLong(m.group())).atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.now();
		int key = in.optBoolean("orderbyverticalfeet", true) ? 1 : 0;
		List<int[]> rows = new ArrayList<int[]>();
		List<JSONObject> who = new ArrayList<JSONObject>();
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			TreeMap<LocalDate, int[]> days = days(u, last, in.optInt("daysbackintime"));
			if (!u.optBoolean("ShowOnTopList") || days.isEmpty()) {
				continue;
			}
			int[] row = new int[2];
			for (int[] day : days.values()) {
				if (!bestDay) {
					row[0] += day[0];
					row[1] += day[1];
				} else if (day[key] > row[key] || (day[key] == row[key] && day[1 - key] > row[1 - key])) {
					row = day;
				}
			}
			int at = 0;
			while (at < rows.size() && (rows.get(at)[key] > row[key] || (rows.get(at)[key] == row[key] && rows.get(at)[1 - key] >= row[1 - key]))) {
				at++;
			}
			rows.add(at, row);
			who.add(at, u);
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < rows.size(); i++) {
			list.put(new JSONObject(who.get(i), new String[] { "FirstName", "LastName" })
					.put("SumRides", rows.get(i)[0]).put("SumVerticalFeet", rows.get(i)[1]));
		}
		return list;
	}

	/** The rides and vertical metres of the user's chip per day, from last back 'back' days. */
	private static TreeMap<LocalDate, int[]> days(JSONObject u, LocalDate last, int back) throws Exception {
		TreeMap<LocalDate, int[]> days = new TreeMap<LocalDate, int[]>();
		String chip = chip(u.optString("ChipId"));
		JSONArray rides = data.getJSONArray("rides");
		for (int i = 0; i < rides.length(); i++) {
			JSONObject ride = rides.getJSONObject(i);
			LocalDate day = LocalDate.now().minusDays(ride.getInt("daysBack"));
			if (!chip.isEmpty() && chip.equals(chip(ride.getString("chip"))) && !day.isAfter(last) && !day.isBefore(last.minusDays(back))) {
				int[] sum = days.get(day);
				if (sum == null) {
					days.put(day, sum = new int[2]);
				}
				sum[0]++;
				sum[1] += find("lifts", "Id", ride.optString("lift")).getInt("Drop");
			}
		}
		return days;
	}

	private static JSONObject sums(Iterable<int[]> days) throws Exception {
		int rides = 0, metres = 0;
		for (int[] day : days) {
			rides += day[0];
			metres += day[1];
		}
		return new JSONObject().put("SumRides", rides).put("SumVerticalFeet", metres);
	}

	/** Sets the profile fields that CreateUser and UpdateUser send. */
	private static void profile(JSONObject u, JSONObject in) throws Exception {
		u.put("FirstName", in.optString("firstName")).put("LastName", in.optString("lastName"))
				.put("EmailAddress", in.optString("emailAddress")).put("ChipId", in.optString("chipId"))
				.put("ShowOnTopList", in.optBoolean("showOnTopList"));
	}

	private static String saveImage(JSONObject u, String base64) throws Exception {
		String name = UUID.randomUUID() + ".jpg";
		data.getJSONObject("images").put(name, base64);
		u.put("ImageGuid", name);
		return name;
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("ErrorMessage", message);
	}

	private static int open(String list) throws Exception {
		int open = 0;
		JSONArray a = data.getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			open += a.getJSONObject(i).optBoolean("Open") ? 1 : 0;
		}
		return open;
	}

	private static JSONObject find(String list, String field, String value) throws Exception {
		return find(data.getJSONArray(list), field, value);
	}

	/** The first object whose field reads as value (case ignored); null for none or an empty value. */
	private static JSONObject find(JSONArray a, String field, String value) throws Exception {
		for (int i = 0; a != null && value != null && !value.isEmpty() && i < a.length(); i++) {
			if (a.getJSONObject(i).optString(field).equalsIgnoreCase(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	/** A chip number with dashes and spaces dropped, in upper case. */
	private static String chip(String number) {
		return number.replaceAll("[-\\s]", "").toUpperCase();
	}

	private static String date(LocalDate day, int hour) {
		return "/Date(" + day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + "+0100)/";
	}

	static String sha1(String plain) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] json(HttpExchange ex, JSONObject o) {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] image(HttpExchange ex, String type, byte[] bytes) {
		ex.getResponseHeaders().set("Content-Type", type);
		return bytes;
	}

	private static byte[] placeholder(HttpExchange ex) throws Exception {
		return image(ex, "image/png", Files.readAllBytes(Paths.get(DIR + "placeholder.png")));
	}
}
