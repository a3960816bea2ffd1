/*
 * Holds the fields of one pin, set once in the constructor and read through getters.
 */
package com.renbevan.rommealpin;

public class PinData {
	private String text;
	private String name;
	private String image;
	private String date;
	private boolean new_pin;
	private boolean pin_taken;
	/**
	 * Arguments come as name, text, image, date, and then the taken flag before the new flag.
	 */
	public PinData(String name, String text, String image,
			String date, boolean taken, boolean new_pin) {
		this.name = name;
		this.text = text;
		this.image = image;
		this.date = date;
		this.pin_taken = taken;
		this.new_pin = new_pin;
	}
	public String getName() {
		return(name);
	}
	public String getText() {
		return(text);
	}
	public String getImage() {
		return(image);
	}
	public String getDate() {
		return(date);
	}	
	public boolean isNew() {
		return(new_pin);
	}
	public boolean isTaken() {
		return pin_taken;
	}
	
	}
