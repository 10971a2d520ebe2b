package com.ixtevo.weride.obj;

/**
 * City of a country, as listed by /get_cities.
 */
public class City extends BaseObject {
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
