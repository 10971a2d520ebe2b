package com.ixtevo.weride.obj;

/**
 * Moto brand of the catalog, as listed by /get_moto_brands.
 */
public class Make extends BaseObject {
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
