package com.oblera.android.lib;

/**
 * Row of an IconListViewAdapter: a title, a description and a drawable resource id (0 for none).
 */
public class IconListViewItem {
	private String title = "";
	private String description = "";
	private int image = 0;
	
	public IconListViewItem(String title, String description, int image) {
		this.title = title;
		this.description = description;
		this.image = image;
	}
	
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public int getImage() {
		return image;
	}
}
