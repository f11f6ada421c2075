/*
 * Carries the values read for one site entry through plain getter and setter pairs with no checks
 * and no derived values. Each setter stores its argument as given, so a field stays null, or 0 for
 * the two int fields, until something sets it. The files and playlist setters keep the very list
 * passed in and their getters return that same list, so a caller that changes the returned list
 * changes this item too.
 */
package com.renravel.ex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One entry read from the site: a partition, a listing card, a search row or a whole item page.
 */
public class EXItem {
	private String name;
	private String href;
	private String hrefresponses;
	private String responsesCount;
	private String imagehref;
	/**
	 * The Bitmap is held apart from imagehref; nothing here ties the two, so setting one neither
	 * loads nor clears the other.
	 */
	private Bitmap image;
	private int w;
	private int h;
	private String date;
	private String description;
	private String count;
	/**
	 * Each entry is a map of string keys to string values with no key set enforced here, so a
	 * reader gets null for a key a given entry lacks.
	 */
	private ArrayList<HashMap<String, String>> files;
	private ArrayList<HashMap<String, String>> playlist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getHrefresponses() {
		return hrefresponses;
	}

	public void setHrefresponses(String hrefresponses) {
		this.hrefresponses = hrefresponses;
	}

	public String getResponsesCount() {
		return responsesCount;
	}

	public void setResponsesCount(String responsesCount) {
		this.responsesCount = responsesCount;
	}

	public String getImagehref() {
		return imagehref;
	}

	public void setImagehref(String imagehref) {
		this.imagehref = imagehref;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public ArrayList<HashMap<String, String>> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<HashMap<String, String>> files) {
		this.files = files;
	}

	public ArrayList<HashMap<String, String>> getPlaylist() {
		return playlist;
	}

	public void setPlaylist(ArrayList<HashMap<String, String>> playlist) {
		this.playlist = playlist;
	}
}
