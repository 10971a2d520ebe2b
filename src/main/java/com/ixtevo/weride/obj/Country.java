package com.ixtevo.weride.obj;

/**
 * Country as listed by /get_countries: identifier is the server's country ID, code the ISO code.
 */
public class Country extends BaseObject {
	private String identifier = "";
	private String name = "";
	private String code = "";
	
	public Country() {
		super();
	}
	
	/**
	 * Country known only by its ID and ISO code, as the nearest-city lookup gives it; the name
	 * stays "".
	 */
	public Country(String identifier, String code) {
		super();
		this.identifier = identifier;
		this.code = code;
	}
	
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
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
