/*
 * Holds profile fields from a Facebook login as public fields, with no accessors or base class.
 */
package com.ixtevo.weride.obj;

import java.util.Date;

public class FacebookData {
	//ACCESS_TOKEN
	public String access_token;
	//ID
	public String id;
	//Basic info
	public String name;
	public String lastName;
	public int gender;
	public String nickName;
	public String cityName;
	public Date birthday;
	public String email;
}
