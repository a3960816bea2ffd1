/*
 * An immutable record for one dish, with name, price and description all held as strings.
 */
package com.renbevan.rommealpin;

/**
 * One dish of a restaurant's menu.
 */
public class MenuData {
	private String name;
	private String price;
	private String desc;

	public MenuData(String name, String price, String desc) {
		this.name = name;
		this.price = price;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public String getDesc() {
		return desc;
	}
}
