/*
 * Holds one restaurant card's text fields, fixed at construction, together with a bitmap that can
 * be swapped through setBitmap. The bitmap is the only field that can change.
 */
package com.renbevan.rommealpin;

import android.graphics.Bitmap;

/**
 * One restaurant card of the food guide, with the bitmap it is drawn as.
 */
public class CardData {
	private int id;
	private String title;
	private String image;
	private String info;
	private String time;
	private String fulltext;
	/**
	 * Not set by the constructor, so it is null until setBitmap is called.
	 */
	private Bitmap bitmap;

	public CardData(int id, String title, String image, String info, String time, String fulltext) {
		this.id = id;
		this.title = title;
		this.image = image;
		this.info = info;
		this.time = time;
		this.fulltext = fulltext;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getInfo() {
		return info;
	}

	public String getTime() {
		return time;
	}

	public String getFulltext() {
		return fulltext;
	}

	/**
	 * Returns null if setBitmap has not been called yet.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
