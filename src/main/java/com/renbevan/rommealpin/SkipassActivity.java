/*
 * Runs a ski-pass shop screen with three panels, an add form, a basket list and a checkout form,
 * and the click handlers show one at a time. Choosing an age posts it to a shop service and fills
 * the pass-type spinner from the reply. Adding a pass first checks the chip number with a second
 * service, and only then appends a BasketData entry and redraws the basket. Checkout validates the
 * customer fields, saves some of them to shared preferences, posts the whole basket and, on
 * receiving a GUID, opens WebActivity for a result; a RESULT_OK reply empties the basket and
 * resets the form. The three AsyncTask classes share state with the activity through fields rather
 * than return values, and each hands off to a post method on the UI thread.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevan.utils.ImageTools;
import com.renbevan.utils.Logger;
import com.renbevan.utils.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must run with a RommeActivity as its parent, because checkOverlay and the back-key handler cast
 * getParent() to that class.
 */
public class SkipassActivity extends Activity {
	
	private Context context;
	
	private Activity activity;
	
	/**
	 * The shared preferences.
	 */
	private SharedPreferences settings;
	/**
	 * Kept for the activity's lifetime. verifyCustomer writes the customer's phone, address, zip
	 * code and city through it, and onCreate reads those values back to prefill the checkout form.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * The custom scroller
	 */
	private CustomScrollView scroller;
	
	/**
	 * The basket guid
	 */
	private String basketGUID;
	
	/**
	 * The basket.
	 */
	private List<BasketData> basket;

	/**
	 * The anonymous overlay if not logged in.
	 */
	private LinearLayout overlay;
	
	/**
	 * The content body
	 */
	private RelativeLayout body;
	
	/**
	 * The help pop object
	 */
	private HelpPop help;
	
	/**
	 * The loader
	 */
	private ProgressDialog loader;
	
	/**
	 * The font
	 */
	private Typeface font;
	
	/**
	 * Request code for the payment activity
	 */
	private static final int PAYMENT_COMPLETE = 1;
	
	/**
	 * Calendar
	 */
	private Calendar calendar;
	
	/**
	 * Timepicker flag
	 */
	private boolean timepickerVisible = false;
	
	/**
	 *  Empty basket text
	 */
	private TextView empty;
	
	/**
	 *  Basket container
	 */
	private LinearLayout basketcontent;
	
	/**
	 * Skipass types
	 */
	private String[] typeList;
	/**
	 * Parallel to typeList: index i holds the SaleProductId of the entry shown at spinner position
	 * i, with 0 at the placeholder position 0.
	 */
	private int[] typeListVal;
	/**
	 * Prices in whole kronor, indexed like typeList; position 0 always holds 0.
	 */
	int[] typeListPrice;
	
	/**
	 * The selected age
	 */
	private int age;
	
	/**
	 * The selected skipasstype
	 */
	private int skipasstype;
	
	/**
	 * The selected skipass price
	 */
	int price;
	
	/**
	 * Skipass type
	 */
	private Spinner typeSelect;
	
	/**
	 * Age selection
	 */
	private Spinner ageSelect;
	
	/**
	 * Adapters
	 */
	private ArrayAdapter<String> typeAdapter;
	
	/**
     * Emailvalidation.
     */
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
                    .compile("^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$");
		
	/**
	 * A date picker that clears timepickerVisible on each way it can close: button, back key,
	 * detach and panel close. Clearing the flag lets the start-day field's touch and focus
	 * handlers open another picker afterwards.
	 */
	private class DateSpinner extends DatePickerDialog {
		public DateSpinner(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onBackPressed() {
			timepickerVisible = false;
			super.onBackPressed();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			timepickerVisible = false;
			super.onClick(dialog, which);
		}
		
		
		@Override
		public void onDetachedFromWindow() {
			timepickerVisible = false;
			super.onDetachedFromWindow();
		}
		
		@Override
		public void onPanelClosed(int featureId, Menu menu) {
			timepickerVisible = false;
			super.onPanelClosed(featureId, menu);
		}
	}
	
	/**
	 * Binds the views, wires the buttons and prefills the account and checkout fields from shared
	 * preferences. It also seeds the pass-type spinner with only its placeholder entry, which
	 * stays until an age is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.skipass);

	    // init vars
	    context = this;
	    activity = this;
	    help = new HelpPop(this);
	    basket = new ArrayList<BasketData>();
	    scroller = (CustomScrollView) findViewById(R.id.scroll);
	    font = Typeface.createFromAsset(getAssets(), "fonts/shortcut.ttf");
	    settings = PreferenceManager.getDefaultSharedPreferences(this);
	    editor = settings.edit();
	    calendar = Calendar.getInstance();
        body = (RelativeLayout) findViewById(R.id.body);
        // Built in code rather than in the layout; checkOverlay adds it over the body while the
        // user is not logged in.
        overlay = new LinearLayout(context);
        empty = (TextView) findViewById(R.id.basket_empty);
        basketcontent = (LinearLayout) findViewById(R.id.basket_content);
	    // Fills the whole body and pins to its top; used for both the overlay and its message
	    // text.
	    RelativeLayout.LayoutParams op = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		op.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
        // More info (skipass, start date)
        ImageButton infobutton1 = (ImageButton) findViewById(R.id.moreinfo1);
        ImageButton infobutton2 = (ImageButton) findViewById(R.id.moreinfo2);
        infobutton1.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (settings.getBoolean("haptic_feedback", true)) {
        			v.setHapticFeedbackEnabled(true);
        			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        		}
        		help.showHelp(65680);
        	}
	    });
        
        infobutton2.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (settings.getBoolean("haptic_feedback", true)) {
        			v.setHapticFeedbackEnabled(true);
        			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        		}
        		help.showHelp(65681);
        	}
	    });
        
        // Register button
		LinearLayout regbtn = (LinearLayout) findViewById(R.id.button_connect);
	    TextView reg2 = (TextView) findViewById(R.id.button_connect_text2);
	    reg2.setText(reg2.getText().toString().toUpperCase());
	    reg2.setTypeface(font);
	    regbtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves the touch unconsumed, so the click listener set below
				// still fires.
				return false;
			}
		});
	         
	    regbtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (settings.getBoolean("haptic_feedback", true)) {
	    			v.setHapticFeedbackEnabled(true);
	    			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    		}
	    		Intent intent = new Intent().setClass(context, AccountActivity.class);
    			intent.putExtra("mode", "edit");
    	        context.startActivity(intent);
	        }
	    });
		regbtn.setVisibility(View.VISIBLE);
	    
	    TextView ot = new TextView(this);
		ot.setLayoutParams(op);
		ot.setGravity(Gravity.CENTER);
		ot.setTypeface(font);
		ot.setTextColor(Color.WHITE);
		ot.setTextSize(22f);
		ot.setPadding(25, 0, 25, 0);
		ot.setText(getResources().getString(R.string.must_be_logged_in));
		overlay.addView(ot);
		overlay.setLayoutParams(op);
		overlay.setBackgroundColor(getResources().getColor(R.color.overlay));
		// Clickable so that taps on the overlay do not reach the form beneath it.
		overlay.setClickable(true);
		
	    // Titles
	    ((TextView) findViewById(R.id.skipass_basket_title)).setTypeface(font);
	    ((TextView) findViewById(R.id.skipass_add_title)).setTypeface(font);
	    ((TextView) findViewById(R.id.skipass_checkout_title)).setTypeface(font);
	    
	    // Buttons
	    Button btn_add = (Button) findViewById(R.id.button_add);
	    Button btn_checkout = (Button) findViewById(R.id.button_checkout);
	    Button btn_add_more = (Button) findViewById(R.id.button_add_more);
	    Button btn_cancel = (Button) findViewById(R.id.button_cancel);
	    Button btn_pay = (Button) findViewById(R.id.button_do_checkout);
	    Button btn_cancel_checkout = (Button) findViewById(R.id.button_cancel_checkout);
	    
	    btn_add.setTypeface(font);
	    btn_checkout.setTypeface(font);
	    btn_add_more.setTypeface(font);
	    btn_cancel.setTypeface(font);
	    btn_pay.setTypeface(font);
	    btn_cancel_checkout.setTypeface(font);
	    
	    TelephonyManager tMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    
	    // Get account
	    ((TextView) findViewById(R.id.firstname)).setText(settings.getString("FirstName", ""));
	    ((TextView) findViewById(R.id.lastname)).setText(settings.getString("LastName", ""));
	    ((TextView) findViewById(R.id.skipass)).setText(settings.getString("ChipId", ""));
	    ((TextView) findViewById(R.id.checkout_firstname)).setText(settings.getString("FirstName", ""));
	    ((TextView) findViewById(R.id.checkout_lastname)).setText(settings.getString("LastName", ""));
	    ((TextView) findViewById(R.id.checkout_email)).setText(settings.getString("EmailAddress", ""));
	    // Prefers the device's own line number. When the phone service reports none, it falls back
	    // to the number saved by an earlier verifyCustomer.
	    if (tMgr.getLine1Number() == null || tMgr.getLine1Number().equals(""))
	    	((TextView) findViewById(R.id.checkout_phone)).setText(settings.getString("customer_phone", ""));
	    else
	    	((TextView) findViewById(R.id.checkout_phone)).setText(tMgr.getLine1Number());
	    ((TextView) findViewById(R.id.checkout_address)).setText(settings.getString("customer_address", ""));
	    ((TextView) findViewById(R.id.checkout_zipcode)).setText(settings.getString("customer_zipcode", ""));
	    ((TextView) findViewById(R.id.checkout_city)).setText(settings.getString("customer_city", ""));
	    ((TextView) findViewById(R.id.sum)).setText(getResources().getString(R.string.total_price) + ": 0kr");
	    

		age = 0;
		skipasstype = 0;
		price = 0;
		// Placeholder-only lists: position 0 maps to type 0 and price 0, which verifyBasketData
		// rejects, so nothing can be added until an age has loaded real types.
		typeList = new String[]{ getString(R.string.select_skipass_type) };
		typeListVal = new int[]{ 0 };
		typeListPrice = new int[]{ 0 };
		
		typeSelect = (Spinner) findViewById(R.id.passtype);
		typeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		    
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Position 0 is the placeholder prompt, so it clears the selection instead of
	        	// reading index 0 of the arrays.
	        	if (position != 0) {
	        		skipasstype = typeListVal[position];
	        		price = typeListPrice[position];
	        	} else {
	        		skipasstype = 0;
	        		price = 0;
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parentView) {
	        	skipasstype = 0;
	        	price = 0;
	        }
	    });
		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSelect.setAdapter(typeAdapter);
		
		// Agelist
		ageSelect = (Spinner) findViewById(R.id.age);
		ageSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		    
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Each real age choice starts a fresh fetch. SkipassTypes replaces the three
	        	// arrays, and postSkipassTypes rebinds the spinner and closes this loader.
	        	// Choosing position 0 only clears age and does not refetch.
	        	if (position != 0) {
	        		String[] ageValueArray = getResources().getStringArray(R.array.agesValues);
	        		// agesValues must hold integer strings at the same positions as the spinner
	        		// entries, or parseInt throws.
	        		age = Integer.parseInt(ageValueArray[position]);
	        		showLoader("Uppdaterar skipasstyper");
	        		new SkipassTypes().execute();
	        	} else
	        		age = 0;
	        }

	        public void onNothingSelected(AdapterView<?> parentView) {
	          age = 0;
	        }
	    });
		
		btn_pay.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	// The loader opened here is closed by postCreateBasket, whether or not the basket
	        	// was created.
	        	if (verifyCustomer()) {
		        	showLoader(getString(R.string.contacting_payment_service));
		        	new CreateBasket().execute();
	        	}
	        }
	    });
		
		btn_cancel_checkout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	cancelCheckout();
	        }
	    });
		
		btn_add.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	if (verifyBasketData()) {
		        	showLoader(getString(R.string.checking_skipass));
		        	// Convert skipass number
		        	String sp = ((TextView) findViewById(R.id.skipass)).getText().toString().replaceAll("-", "").replaceAll("_", "").replaceAll(" ", "").toUpperCase();
		        	if (sp.length() == 14) {
		        		sp = new StringBuffer(sp).insert(8, "-").toString();
			        	sp = new StringBuffer(sp).insert(12, "-").toString();
			        	((TextView) findViewById(R.id.skipass)).setText(sp);
		        	}
		        	// Must run after the field is rewritten, because the task reads the chip
		        	// number back from the field.
		        	new ValidateSkipass().execute();
	        	}
	        }
	    });
		
		btn_add_more.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	// With an empty basket the form is prefilled with the account holder's own name
	        	// and chip number; otherwise it is cleared for another person. If the saved ChipId
	        	// does not reduce to 14 characters, the skipass field keeps its previous text.
	        	if (basket.size() == 0) {
	        		// Get account
	        		((TextView) findViewById(R.id.firstname)).setText(settings.getString("FirstName", ""));
	        	    ((TextView) findViewById(R.id.lastname)).setText(settings.getString("LastName", ""));
	        	    
	        	    // Convert skipass number
	        	    String sp = settings.getString("ChipId", "").replaceAll("-", "").replaceAll("_", "").replaceAll(" ", "").toUpperCase();
		        	if (sp.length() == 14) {
		        		sp = new StringBuffer(sp).insert(8, "-").toString();
			        	sp = new StringBuffer(sp).insert(12, "-").toString();
			        	((TextView) findViewById(R.id.skipass)).setText(sp);
		        	}
	        	    
	        	    ((TextView) findViewById(R.id.startday)).setText("");
	        	}
	        	else {
		        	((TextView) findViewById(R.id.firstname)).setText("");
		    	    ((TextView) findViewById(R.id.lastname)).setText("");
		    	    ((TextView) findViewById(R.id.skipass)).setText("");
		    	    ((TextView) findViewById(R.id.startday)).setText("");
	        	}
	        	((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.VISIBLE);
	    		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.GONE);
	    		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.GONE);
	    		RommeActivity.trackScreen("SkipassAdd");
	        }
	    });
		
		btn_checkout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	// The checkout panel is only reachable with at least one item in the basket.
	        	if (basket.size() > 0 || !basket.isEmpty()) {
		        	((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.GONE);
		    		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.GONE);
		    		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.VISIBLE);
		    		RommeActivity.trackScreen("SkipassCheckout");
	        	} else {
	        		Toast.makeText(context, getResources().getString(R.string.nothing_in_basket), Toast.LENGTH_SHORT).show();
	        	}
	        }
	    });
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (settings.getBoolean("haptic_feedback", true)) {
	        		v.setHapticFeedbackEnabled(true);
	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	}
	        	cancelAdding();
	        }
	    });
		
		
		// Date spinner code begin
  	    ((TextView) findViewById(R.id.startday)).setOnTouchListener(new View.OnTouchListener() {
			// Opens the picker when the finger lifts. Returning false keeps the field's normal
			// touch handling, which may also give it focus. The timepickerVisible flag then stops
			// the focus handler from opening a second picker.
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				    case MotionEvent.ACTION_UP: {
					    if (!timepickerVisible) {
						    timepickerVisible = true;
			                // calendar was captured in onCreate, so the picker opens on the day
			                // the activity was created, not necessarily the current day.
			                int cyear = calendar.get(Calendar.YEAR);
			        	    int cmonth = calendar.get(Calendar.MONTH);
			        	    int cday = calendar.get(Calendar.DAY_OF_MONTH);
			        	    DateSpinner d = new DateSpinner(context, mDateSetListener, cyear, cmonth, cday);
			        	    d.show();
			            }
					}
		    	}
				return false;
			}
		});
  	    
  	  ((TextView) findViewById(R.id.startday)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Covers the field gaining focus without a touch, guarded by the same flag as the
			// touch handler.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!timepickerVisible) {
					    timepickerVisible = true;
		                int cyear = calendar.get(Calendar.YEAR);
		        	    int cmonth = calendar.get(Calendar.MONTH);
		        	    int cday = calendar.get(Calendar.DAY_OF_MONTH);
		        	    DateSpinner d = new DateSpinner(context, mDateSetListener, cyear, cmonth, cday);
		        	    d.show();
		            }
				}
			}
		});
	}
	
	/**
	 * Removes the overlay first in both branches because adding a view that already has a parent
	 * throws; removing a view that is not attached does nothing. The parent activity decides the
	 * login state.
	 */
	private void checkOverlay() {
		if (((RommeActivity) getParent()).isLoggedIn())
			body.removeView(overlay);
		else {
        	body.removeView(overlay);
        	body.addView(overlay);
        }
	}
	
	@Override
	protected void onResume() {
		// Rechecks login on every resume, so a login completed in another screen lifts the overlay
		// on return.
		RommeActivity.trackScreen("Skipass");
		checkOverlay();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the payment flow started in postCreateBasket uses this request code.
		if (requestCode == PAYMENT_COMPLETE) {
			scroller.scrollTo(0, 0);
			if (resultCode == Activity.RESULT_OK) {
				// A successful payment empties the basket and drops the GUID, so the next checkout
				// asks the service for a new basket.
				basket.clear();
				updateBasket();
				
				basketGUID = null;
				
				((Button) findViewById(R.id.button_cancel)).setVisibility(View.GONE);
		        // With the cancel button gone, weight 2 lets the add button take the space the
		        // cancel button used.
		        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((Button) findViewById(R.id.button_add)).getLayoutParams();
				params.weight = 2.0f;
		        ((Button) findViewById(R.id.button_add)).setLayoutParams(params);
				
				((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.GONE);
	    		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.VISIBLE);
	    		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.GONE);
	    		
	    		empty.setVisibility(View.VISIBLE);
		        basketcontent.setVisibility(View.GONE);
	    		
	    		// Same reset as at the end of addToBasket: back to the placeholder type list and
	    		// age position 0, which clears age without starting a fetch.
	    		age = 0;
	    		skipasstype = 0;
	    		price = 0;
	    		typeList = new String[]{ getString(R.string.select_skipass_type) };
	    		typeListVal = new int[]{ 0 };
	    		typeListPrice = new int[]{ 0 };
	    		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList);
	    		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		typeSelect.setAdapter(typeAdapter);
	    		ageSelect.setSelection(0);
	    		
	    		RommeActivity.trackScreen("SkipassReciept");
	    		
				Logger.toast(context, getString(R.string.payment_complete), Logger.CODE_NORMAL);
			} else {
				RommeActivity.trackScreen("SkipassPaymentError");
			}
		}
	}
	
	/**
	 * Reads the add form into a new BasketData, redraws the basket, switches to the basket panel
	 * and resets the age, type and price selection. Only postValidateSkipass calls it, once the
	 * chip number is confirmed, and it closes the loader opened by the add button.
	 */
	private void addToBasket() {
		String fname = ((EditText) activity.findViewById(R.id.firstname)).getText().toString();
    	String lname = ((EditText) activity.findViewById(R.id.lastname)).getText().toString();
    	// Only spaces are stripped here; hyphens stay as the add button formatted them.
    	String skips = ((EditText) activity.findViewById(R.id.skipass)).getText().toString().replace(" ", "").trim().toUpperCase();
    	long start = 0;
    	// Parses the yyyy-MM-dd text written by mDateSetListener into epoch milliseconds at local
    	// midnight. If parsing fails, start stays 0, and CreateBasket later sends that 0 as the
    	// start date.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	try {
			Date date = formatter.parse(((EditText) activity.findViewById(R.id.startday)).getText().toString());
			start = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Add data to basket
		basket.add(new BasketData(fname, lname, skips, age, skipasstype, start, price));
    	updateBasket();
    	
    	// After the add, shows either the empty-basket text or the list, depending on the basket
    	// size.
    	if (empty == null) {
    		Logger.log("T is NULL"); 
    	} else {
    		if (basket.size() == 0 || basket.isEmpty()) {
    			empty.setVisibility(View.VISIBLE);
        		basketcontent.setVisibility(View.GONE);
    		} else {
    			empty.setVisibility(View.GONE);
    			basketcontent.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.GONE);
		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.VISIBLE);
		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.GONE);
		
		age = 0;
		skipasstype = 0;
		price = 0;
		// The type lists shrink back to the placeholder, so adding another pass needs a new age
		// choice to reload the types.
		typeList = new String[]{ getString(R.string.select_skipass_type) };
		typeListVal = new int[]{ 0 };
		typeListPrice = new int[]{ 0 };
		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSelect.setAdapter(typeAdapter);
		ageSelect.setSelection(0);
		
		if (loader != null) loader.dismiss();
	}
	
    /**
     * Rebuilds the basket list from scratch. Each entry gets one row with its name, chip number
     * and a remove button, grey separators go between rows, and the summed price is written to the
     * sum field.
     */
    private void updateBasket() {
    	final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
    		    LinearLayout.LayoutParams.FILL_PARENT,
    		    LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
    		    LinearLayout.LayoutParams.FILL_PARENT,
    		    LinearLayout.LayoutParams.WRAP_CONTENT);
    	// The text column leaves 80 dp free on its right. The remove button's negative left margin
    	// of 80 dp, equal to its own width, pulls it back into that gap at the row's right edge.
    	textParams.setMargins(0, 0, ImageTools.convertDpToPx(80f, context), 0);
    	
    	final LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
    		    ImageTools.convertDpToPx(80f, context),
    		    LinearLayout.LayoutParams.FILL_PARENT);
    	removeParams.setMargins(-ImageTools.convertDpToPx(80f, context), 0, 0, 0);
    	    	
    	LinearLayout basketContainer = (LinearLayout) activity.findViewById(R.id.basket_content);
    	basketContainer.removeAllViews();
    	
    	// Prices are summed as a float and rounded for display: items of 395 and 250 show 645kr
    	// after the total_price label.
    	float sum = 0;
    	
    	for (int i = 0; i < basket.size(); i++) {
    		// Captures the row's position for the remove dialog. Removing redraws the whole list,
    		// so every row is rebuilt with its new position.
    		final int x = i;
    		BasketData data = basket.get(i);
    		sum += data.getPrice();
    		
    		LinearLayout item = new LinearLayout(context);
    		item.setLayoutParams(itemParams);
    		item.setPadding(5, 5, 5, 5);
    		
    		LinearLayout text = new LinearLayout(context);
    		text.setLayoutParams(textParams);
    		text.setOrientation(LinearLayout.VERTICAL);
    		
    		TextView name = new TextView(context);
    		name.setText(data.getFirstName() + " " + data.getLastName());
    		name.setTextColor(Color.BLACK);
    		name.setTypeface(null, Typeface.BOLD);
    		
    		TextView skip = new TextView(context);
    		skip.setText(data.getSkipass());
    		skip.setTextColor(Color.BLACK);
    		
    		Button remove = new Button(context);
    		remove.setText("x");
    		remove.setLayoutParams(removeParams);
    		remove.setBackgroundColor(Color.TRANSPARENT);
    		remove.setTypeface(font);
    		remove.setTextColor(Color.RED);
    		remove.setTextSize(28f);
    		remove.setPadding(0, 0, 0, 0);
    		remove.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    		
    		remove.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	if (settings.getBoolean("haptic_feedback", true)) {
    	        		v.setHapticFeedbackEnabled(true);
    	        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	        	}
    	        	new AlertDialog.Builder(context)
    	        	.setTitle(getString(R.string.remove_from_basket))
    	        	.setMessage(getString(R.string.remove_from_basket_text))
    	        	.setIcon(android.R.drawable.ic_dialog_alert)
    	        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int whichButton) {
    	        		// Removes by position and then redraws, which rebuilds every row with
    	        		// updated indexes and a new sum.
    	        		basket.remove(x);
    	        		updateBasket();
    	        		if (empty == null) {
    	        			Logger.log("empty is null");
    	        		} else {
    	        			if (basket.size() == 0 || basket.isEmpty()) {
    	        				empty.setVisibility(View.VISIBLE);
	    	        			basketcontent.setVisibility(View.GONE);
    	        			} else {
    	        				empty.setVisibility(View.GONE);
    	        				basketcontent.setVisibility(View.VISIBLE);
    	        			}
    	        		}
    	        	}}).setNegativeButton(android.R.string.no, null).show();
    	        }
    	    });
    		
    		text.addView(name);
    		text.addView(skip);
    		
    		item.addView(text);
    		item.addView(remove);
    		
    		// A separator goes before every row except the first, so n items get n-1 lines. The 2
    		// px top padding over a grey background gives each line its height.
    		if (i != 0) {
    			LinearLayout line = new LinearLayout(context);
    			line.setLayoutParams(itemParams);
    			line.setPadding(0, 2, 0, 0);
    			line.setBackgroundColor(Color.parseColor("#a5a5a5"));
    			basketContainer.addView(line);
    		}
    		
    		basketContainer.addView(item);
    	}
    	
    	((TextView) findViewById(R.id.sum)).setText(getResources().getString(R.string.total_price) + ": " + Math.round(sum) + "kr");
	}
	
	/**
	 * Requires first and last names of 1 to 199 characters and non-empty phone, address, zip code,
	 * city and email; the email is not matched against any pattern. On success it saves phone,
	 * address, zip code and city for onCreate to prefill. On failure it shows the required-fields
	 * toast and returns false.
	 */
	private boolean verifyCustomer() {
		boolean verified;
		if (
			((TextView) findViewById(R.id.checkout_firstname)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_firstname)).length() < 200 &&
			((TextView) findViewById(R.id.checkout_lastname)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_lastname)).length() < 200 &&
			((TextView) findViewById(R.id.checkout_phone)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_address)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_zipcode)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_city)).length() > 0 &&
			((TextView) findViewById(R.id.checkout_email)).length() > 0
		) {
			verified = true;
			editor.putString("customer_phone", ((TextView) findViewById(R.id.checkout_phone)).getText().toString());
			editor.putString("customer_address", ((TextView) findViewById(R.id.checkout_address)).getText().toString());
			editor.putString("customer_zipcode", ((TextView) findViewById(R.id.checkout_zipcode)).getText().toString());
			editor.putString("customer_city", ((TextView) findViewById(R.id.checkout_city)).getText().toString());
			// commit writes synchronously, so the values are stored before the basket request
			// starts.
			editor.commit();
		} else {
			verified = false;
	    	Toast.makeText(context, getResources().getString(R.string.required_fields), Toast.LENGTH_SHORT).show();
		}
		return verified;
	}
	
	/**
	 * Checks the add form: names of 1 to 199 characters, a start day and a chip number entered,
	 * and a real age and pass type chosen. Both age and type are 0 while only the placeholder is
	 * selected. The chip number's format is left to ValidateSkipass.
	 */
	private boolean verifyBasketData() {
		boolean verified;
		if (
			((TextView) findViewById(R.id.firstname)).length() > 0 &&
			((TextView) findViewById(R.id.firstname)).length() < 200 &&
			((TextView) findViewById(R.id.lastname)).length() > 0 &&
			((TextView) findViewById(R.id.lastname)).length() < 200 &&
			((TextView) findViewById(R.id.startday)).length() > 0 &&
			((TextView) findViewById(R.id.skipass)).length() > 0 &&
			age != 0 &&
			skipasstype != 0
		) {
			verified = true;
		} else {
			verified = false;
	    	Toast.makeText(context, getResources().getString(R.string.required_fields), Toast.LENGTH_SHORT).show();
		}
		
		return verified;
	}
	
	/**
	 * Returns to the basket panel and scrolls to the top; the checkout fields keep their text.
	 */
	private void cancelCheckout() {
		((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.GONE);
		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.VISIBLE);
		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.GONE);
		scroller.scrollTo(0, 0);
	}
	
	/**
	 * Leaves the add panel for the basket panel. The form fields and current spinner selections
	 * are kept for the next visit.
	 */
	private void cancelAdding() {
		((LinearLayout) activity.findViewById(R.id.skipass_add)).setVisibility(View.GONE);
		((LinearLayout) activity.findViewById(R.id.skipass_basket)).setVisibility(View.VISIBLE);
		((LinearLayout) activity.findViewById(R.id.skipass_checkout)).setVisibility(View.GONE);
		scroller.scrollTo(0, 0);
	}
	
	// Back key steps back from the add and checkout sections, else returns to the first tab
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back press is handled, so holding the key cannot skip through several
    	// panels. From the basket panel it switches the parent's tabs to tab 0.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		if (((LinearLayout) activity.findViewById(R.id.skipass_add)).getVisibility() == View.VISIBLE)
    			cancelAdding();
    		else if (((LinearLayout) activity.findViewById(R.id.skipass_checkout)).getVisibility() == View.VISIBLE)
    			cancelCheckout();
    		else
    			((RommeActivity) getParent()).getTabHost().setCurrentTab(0);
            return true;
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Date listener
     */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
        new DatePickerDialog.OnDateSetListener() {
            // Formats the picked date as yyyy-MM-dd with zero padding; because DatePicker months
            // start at 0, month index 2 and day 5 give year-03-05. Dates before today are refused
            // with a toast and leave the field unchanged, while today itself is accepted.
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
            	String date_selected = String.valueOf(year) + "-";
            	Date now = new Date();
            	if (monthOfYear + 1 < 10) {
            		date_selected += "0" + String.valueOf(monthOfYear + 1) + "-";
            	} else {
            		date_selected += String.valueOf(monthOfYear + 1) + "-";
            	}
            	if (dayOfMonth < 10) {
            		date_selected += "0" + String.valueOf(dayOfMonth);
            	} else {
            		date_selected += String.valueOf(dayOfMonth);
            	}

                // Date.getYear counts from 1900, and getMonth is 0-based like monthOfYear, so the
                // comparisons below line up field by field.
                int nowYear = now.getYear() + 1900;
                
            	if (year < nowYear || (year == nowYear && monthOfYear < now.getMonth()) || (year == nowYear && monthOfYear == now.getMonth() && dayOfMonth < now.getDate())) {
            		Toast.makeText(context, getResources().getString(R.string.bad_start_date), Toast.LENGTH_SHORT).show();
            	} else {
            		TextView fromText = (TextView) findViewById(R.id.startday);
                	fromText.setText(date_selected);
            	}
            }
        };
        
        /**
         * Creates a new non-cancelable ProgressDialog on each call and keeps it in loader. It
         * stays up until the matching post method, or addToBasket, dismisses it.
         */
        private void showLoader(String message) {
			loader = new ProgressDialog(context);
			loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loader.setTitle(message);
			loader.setMessage(context.getResources().getString(R.string.please_wait));
			loader.setCancelable(false);
			loader.show();
		}
        
        // Validated skipass stuff
        private boolean skipassVerified;
        /**
         * True only when the validation request itself threw. It selects the timeout message and
         * is reset once that message is shown.
         */
        private boolean validateFailed;
        
        /**
         * Runs on the UI thread after validation. On a confirmed chip number it hands the loader
         * over to addToBasket to close; otherwise it closes the loader and shows the timeout or
         * invalid-number warning.
         */
        private void postValidateSkipass() {
        	if (!skipassVerified) {
        		Logger.log("Skipass number NOT OK");
        		if (loader != null) loader.dismiss();
        		Logger.toast(this, getString(validateFailed ? R.string.verify_fail_timeout : R.string.invalid_skipass), Logger.CODE_WARNING);
        		validateFailed = false;
        	} else {
        		Logger.log("Skipass number OK, adding to basket");
        		addToBasket();
        	}
        }
        
        /**
         * 
         * Validate skipass
         *
         */
       private class ValidateSkipass extends AsyncTask<URL, Integer, Long> {
       
       		@Override
       		protected Long doInBackground(URL... arg0) {
       			// The text comes from the field the add button just normalised; an empty field
       			// skips the lookup and leaves the chip number unverified.
       			String skipassText = ((EditText) activity.findViewById(R.id.skipass)).getText().toString();
       			if (!skipassText.equals("")) {
       				Logger.log("Looking up skipass number (" + skipassText + ")");
       				// Reset before the lookup, so any path that does not reach an explicit service
       				// answer ends as not verified.
       				skipassVerified = false;
       				
       				// Check against axess service
        			String skipassnr = skipassText.replace(" ", "").trim().toUpperCase();
        			
        			// After spaces are removed and letters uppercased, only A-Z, digits and
        			// hyphens may appear, and exactly 14 characters must remain without hyphens;
        			// ABCDEFGH-123-456 passes. A mismatch sends no request and produces the
        			// invalid-number message.
        			Pattern pattern = Pattern.compile("[-A-Z0-9]*");
       				Matcher matcher = pattern.matcher(skipassnr);
       				
       				if (matcher.matches() && skipassnr.replace("-", "").length() == 14) {
	       				// Send request
	       				HttpClient client = new DefaultHttpClient();
				        // Sets 30-second limits for connecting and for each read. A timeout or
				        // other request failure lands in the catch below and sets validateFailed.
				        HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
				        HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
				        HttpResponse response = null;
		        		
				        JSONObject json = new JSONObject();
		        		try {
	       		            HttpPost post = new HttpPost("http://apps.skishop.example/Release/Android/2.2/Services/AxessService.svc/CheckValidShop");
	       		            post.setHeader("Content-Type", "application/json; charset=utf-8");
	       		            // The request body is a single JSON object holding the normalised
	       		            // number under chipId.
	       		            json.put("chipId", skipassnr);
	       						
	       		            StringEntity se = new StringEntity(json.toString());
	       		            post.setEntity(se);
	       				    response = client.execute(post);
		        		} catch (Exception e) {
		        			Logger.log(e.toString());
		        			validateFailed = true;
		        		}
		        		
				        // Read response
				        if(response != null) {
				        	try {
				        		InputStream in = response.getEntity().getContent();
				        		String result = RestClient.convertStreamToString(in);
				        		// Only an explicit CheckValidShopResult value can set
				        		// skipassVerified. A missing key, an unreadable body or a JSON
				        		// error leaves it false.
				        		if (result != null) {
				        			JSONObject jsondata = new JSONObject(result);
   				        			if (jsondata != null) {
   				        				if (!jsondata.isNull("CheckValidShopResult"))
   				        					skipassVerified = jsondata.getBoolean("CheckValidShopResult");
   				        				else {
   				        					Logger.log(result);
   				        					skipassVerified = false;
   				        				}
   				        			}
				        		}
				        	} catch (IllegalStateException e1) {
				        		Logger.log(e1.toString());
				            } catch (IOException e2) {
				            	Logger.log(e2.toString());
				            } catch (JSONException e3) {
				            	Logger.log(e3.toString());
				            }
				        }
       				}
       			}
       			else {
       				Logger.log("No skipass number set");
       				skipassVerified = false;
       			}
       			return null;
       		}

       		@Override
       		protected void onPostExecute(Long result) {
       			postValidateSkipass();
       		}
       		
       		@Override
       		protected void onPreExecute() {}
       		
       		@Override
       		protected void onProgressUpdate(Integer... progress) {}
       }
       
    /**
	 * 
	 * Gets skipass types.
	 *
	 */
	   private class SkipassTypes extends AsyncTask<URL, Integer, Long> {
	   
	   		@Override
	   		protected Long doInBackground(URL... arg0) {
	   			// Posts the chosen age and rebuilds the three parallel type arrays from
	   			// GetSkipassesResult. If the request or parsing fails, the arrays keep their
	   			// previous contents, so the spinner shows the old list.
	   			String url = "http://apps.skishop.example/Release/Android/2.2/Services/ShopService.svc/GetSkipasses";
	       		
	       		HttpClient client = new DefaultHttpClient();
	 	        HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
	 	        HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
	 	        HttpResponse response = null;
	 	        JSONObject json = new JSONObject();
	       		try {
	       			HttpPost post = new HttpPost(url);
	    		    post.setHeader("Content-Type", "application/json; charset=utf-8");
	    		    
	    		    json.put("age", age);
	    		    
	    		    StringEntity se = new StringEntity(json.toString());
	    		    post.setEntity(se);
	    		    
	    			response = client.execute(post);
	    			// toString(1) indents the logged JSON by one space per level.
	    			Logger.log("GetSkipasses\n" + json.toString(1));
	       		} catch (Exception e) {
	       			Logger.log(e.toString());
	       		}
	       		
	       		// Read response
	       		if(response != null) {
	       			try {
	       				InputStream in = response.getEntity().getContent();
	       				String result = RestClient.convertStreamToString(in);
	       				if (result != null) {
	       					JSONObject jsondata = new JSONObject(result);
	   					    Logger.log("GetSkipassesResult\n" + jsondata.toString(1));
	   					    if (jsondata != null && !jsondata.isNull("GetSkipassesResult")) {
	   					    	JSONArray jarr = jsondata.getJSONArray("GetSkipassesResult");
	   					    	JSONObject jres;
	   					    	
	   					    	// One extra slot holds the placeholder. A reply with 2 types gives
	   					    	// arrays of length 3, with the server entries at indexes 1 and 2
	   					    	// shown as Name (Price kr).
	   					    	typeList = new String[jarr.length() + 1];
	   					    	typeListVal = new int[jarr.length() + 1];
	   					    	typeListPrice = new int[jarr.length() + 1];
	   					    	
	   					    	typeList[0] = getString(R.string.select_skipass_type);
	   					    	typeListVal[0] = 0;
	   					    	typeListPrice[0] = 0;
	   					    	
	   					    	for (int i = 0; i < jarr.length(); i++) {
	   					    		jres = jarr.getJSONObject(i);
	   					    		typeList[i+1] = jres.getString("Name") + " (" + jres.getInt("Price") + "kr)";
	   					    		typeListVal[i+1] = jres.getInt("SaleProductId");
	   					    		typeListPrice[i+1] = jres.getInt("Price");
	   					    	}
	   					    }
	       				}
	       			} catch (IllegalStateException e1) {
	       				Logger.log(e1.toString());
	   		        } catch (IOException e2) {
	   		        	Logger.log(e2.toString());
	   		        } catch (JSONException e3) {
	   		        	Logger.log(e3.toString());
	   		        }
	       		}
	   			return null;
	   		}
	
	   		@Override
	   		protected void onPostExecute(Long result) {
	   			postSkipassTypes();
	   		}
	   		
	   		@Override
	   		protected void onPreExecute() {}
	   		
	   		@Override
	   		protected void onProgressUpdate(Integer... progress) {}
	   }
	   
	   /**
	    * Runs on the UI thread after every fetch, successful or not. It closes the loader opened
	    * by the age change and binds a new adapter over whatever typeList now holds.
	    */
	   private void postSkipassTypes() {
		   if (loader != null) loader.dismiss();
		   
		   typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList);
		   typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   typeSelect.setAdapter(typeAdapter);
	   }
	   
	   /**
	    * Set by CreateBasket when the service returns a basket Guid. postCreateBasket requires it
	    * together with a non-null basketGUID.
	    */
	   private boolean addedToBasket = false;
	   
	   /**
	 	* 
	 	* Creates a basket export in the shopservice
	 	*
	 	*/
	   private class CreateBasket extends AsyncTask<URL, Integer, Long> {
	   
	   		@Override
	   		protected Long doInBackground(URL... arg0) {
	   			// Sends the customer's checkout fields and one JSON object per basket entry in a
	   			// single request, then stores the Guid the service returns.
	   			String url = "http://apps.skishop.example/Release/Android/2.2/Services/ShopService.svc/CreateCustomerBasketComplete";
	   			
	   			HttpClient client = new DefaultHttpClient();
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			    HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			    HttpResponse response = null;
	       		JSONObject json = new JSONObject();
	   			try {
	       			HttpPost post = new HttpPost(url);
	    		    post.setHeader("Content-Type", "application/json; charset=utf-8");
	    		    
	    		    JSONArray basketItems = new JSONArray();
	    		    JSONObject j;
	    		    for (BasketData d : basket) {
	    		    	j = new JSONObject();
	    		    	j.put("Age", d.getAge());
	    		    	j.put("ChipId", d.getSkipass());
	    		    	j.put("FullName", d.getFirstName() + " " + d.getLastName());
	    		    	j.put("Price", d.getPrice());
	    		    	j.put("SaleProductId", d.getType());
	    		    	// Start date in the /Date(milliseconds+offset)/ form, using the epoch
	    		    	// milliseconds from addToBasket and a fixed +0100 offset.
	    		    	j.put("Startdate", "/Date(" + d.getStartDay() + "+0100)/");
	    		    	basketItems.put(j);
	    		    }
	    		    
	    		    // userId comes from the saved preference ID; an empty string is sent when none
	    		    // is stored.
	    		    json.put("userId", settings.getString("ID", ""));
	    		    json.put("firstName", ((TextView) findViewById(R.id.checkout_firstname)).getText().toString());
	    		    json.put("lastName", ((TextView) findViewById(R.id.checkout_lastname)).getText().toString());
	    		    json.put("street", ((TextView) findViewById(R.id.checkout_address)).getText().toString());
	    		    json.put("zipCode", ((TextView) findViewById(R.id.checkout_zipcode)).getText().toString());
	    		    json.put("city", ((TextView) findViewById(R.id.checkout_city)).getText().toString());
	    		    json.put("mobile", ((TextView) findViewById(R.id.checkout_phone)).getText().toString());
	    		    json.put("emailAddress", ((TextView) findViewById(R.id.checkout_email)).getText().toString());
	    		    json.put("bpDTOList", basketItems);
	    		    
	    		    // Encoded as UTF-8, matching the charset named in the Content-Type header.
	    		    StringEntity se = new StringEntity(json.toString(), "UTF-8");
	    		    post.setEntity(se);
	    		    
	    			response = client.execute(post);
	    			
	    			Logger.log("CreateCustomerBasketComplete\n" + json.toString(1));
	       		} catch (Exception e) {
	       			Logger.log(e.toString());
	       		}
	   			
	   			// Read response
	   			if(response != null) {
	   				try {
	   					InputStream in = response.getEntity().getContent();
	   					String result = RestClient.convertStreamToString(in);
	   					if (result != null) {
	   						JSONObject jsondata = new JSONObject(result);
	   						if (jsondata != null) {
	   							Logger.log("CreateCustomerBasketCompleteResult\n" + jsondata.toString(1));
	   							if (!jsondata.isNull("CreateCustomerBasketCompleteResult")) {
	   								JSONObject ja = jsondata.getJSONObject("CreateCustomerBasketCompleteResult");
	   								// Guid is read from the nested result object. If it is
	   								// missing, getString throws JSONException, which skips the
	   								// next line and leaves addedToBasket as it was.
	   								basketGUID = ja.getString("Guid");
	   								addedToBasket = true;
		   						}
	   						}
	   					}
	   				} catch (IllegalStateException e1) {
	   					Logger.log(e1.toString());
	   		        } catch (IOException e2) {
	   		        	Logger.log(e2.toString());
	   		        } catch (JSONException e3) {
	   		        	Logger.log(e3.toString());
	   		        }
	   			}
	   			return null;
	   		}
	
	   		@Override
	   		protected void onPostExecute(Long result) {
	   			postCreateBasket();
	   		}
	   		
	   		@Override
	   		protected void onPreExecute() {}
	   		
	   		@Override
	   		protected void onProgressUpdate(Integer... progress) {}
	   }
	   
	   /**
	    * Closes the checkout loader. With a Guid it opens WebActivity for payment, passing the
	    * Guid and the checkout details, and onActivityResult handles the outcome. Without one it
	    * shows the payment-service error and the user stays on the checkout panel.
	    */
	   private void postCreateBasket() {
		   if (loader != null) loader.dismiss();
		   if (addedToBasket && basketGUID != null) {
			   Intent intent = new Intent().setClass(context, WebActivity.class);
			   intent.putExtra("guid", basketGUID);
		    	intent.putExtra("firstname", ((TextView) findViewById(R.id.checkout_firstname)).getText().toString());
		    	intent.putExtra("lastname", ((TextView) findViewById(R.id.checkout_lastname)).getText().toString());
		    	intent.putExtra("street", ((TextView) findViewById(R.id.checkout_address)).getText().toString());
		    	intent.putExtra("city", ((TextView) findViewById(R.id.checkout_city)).getText().toString());
		    	intent.putExtra("zipcode", ((TextView) findViewById(R.id.checkout_zipcode)).getText().toString());
		    	intent.putExtra("email", ((TextView) findViewById(R.id.checkout_email)).getText().toString());
		        RommeActivity.trackScreen("SkipassPayment");
		        startActivityForResult(intent, PAYMENT_COMPLETE);
		   }
		   else
			   Logger.toast(this, getString(R.string.contacting_payment_service_error), Logger.CODE_ERROR);
	   }
}
