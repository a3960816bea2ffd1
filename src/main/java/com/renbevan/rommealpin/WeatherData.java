package com.renbevan.rommealpin;

/**
 * Holds one forecast period. Every value is kept exactly as the string passed in, with no parsing
 * or null checks.
 */
public class WeatherData {

	private String icon;
	private String start;
	private String end;
	private String temp;
	private String rain;
	private String wind;

	public WeatherData(String icon, String start, String end, String temp, String rain, String wind) {
		this.icon = icon;
		this.start = start;
		this.end = end;
		this.temp = temp;
		this.rain = rain;
		this.wind = wind;
	}

	public String getIcon() {
		return icon;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public String getTemp() {
		return temp;
	}

	public String getRain() {
		return rain;
	}

	public String getWind() {
		return wind;
	}

}
