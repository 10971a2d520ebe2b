/*
 * Holds one province as an identifier and a display name, both "" until set, so a getter yields
 * null only if null was set.
 */
package com.ixtevo.weride.obj;

/**
 * Province of a country, as listed by /get_provinces.
 */
public class Province extends BaseObject {
	private String identifier = "";
	private String name = "";
	
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
