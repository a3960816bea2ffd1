/*
 * An immutable record for one skipass in the basket: the constructor sets every field and only
 * getters follow, so an entry can't change after it is built.
 */
package com.renbevan.rommealpin;

/**
 * One skipass in the basket. start is the first day in ms since the epoch.
 */
public class BasketData {
	private String fname;
	private String lname;
	private String skipass;
	private int age;
	private int type;
	private long start;
	private int price;

	public BasketData(String fname, String lname, String skipass, int age, int type, long start, int price) {
		this.fname = fname;
		this.lname = lname;
		this.skipass = skipass;
		this.age = age;
		this.type = type;
		this.start = start;
		this.price = price;
	}

	public String getFirstName() {
		return fname;
	}

	public String getLastName() {
		return lname;
	}

	public String getSkipass() {
		return skipass;
	}

	public int getAge() {
		return age;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the start field, in ms since the epoch.
	 */
	public long getStartDay() {
		return start;
	}

	public int getPrice() {
		return price;
	}
}
