package com.ixtevo.weride.obj;

/**
 * Year row of a moto model, as listed by /get_moto_years. Its identifier is the catalog moto ID.
 */
public class Year extends BaseObject {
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
