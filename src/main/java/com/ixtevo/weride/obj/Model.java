package com.ixtevo.weride.obj;

/**
 * Moto model of a brand, as listed by /get_moto_models.
 */
public class Model extends BaseObject {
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
