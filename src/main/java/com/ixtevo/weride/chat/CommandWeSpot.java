/*
 * Chat command that carries a WeSpot flag, e.g. an active one is sent as 1;6;1;0.0;0.0; followed
 * by a newline, since both coordinates are fixed at zero here.
 */
package com.ixtevo.weride.chat;

public class CommandWeSpot extends Command {
	private static final long serialVersionUID = 9032341059201120227L;
	
	public boolean weSpotActive = false;
	
	@Override
	public String getCommandSend() {
		String s = "";
		s += "1"; // command type
		s += ";";
		s += "6"; // command code
		s += ";";		
		s += weSpotActive ? "1" : "0";
		s += ";";
		double lat = 0;
		double lng = 0;
		s += String.valueOf(lat);
		s += ";";
		s += String.valueOf(lng);
		
		s += ";";
		s += "\n"; // end line
		return s;
	}

	/**
	 * Field 3 counts as active only when it trims to 1; field 4 is the date.
	 */
	@Override
	public boolean parseFromString(String s) {
		boolean res = false;
		String[] arr = s.split(";");
		if(arr.length >= 5) {
			isMine = false;
			try {
				userName = arr[2];
				weSpotActive = arr[3].trim().equals("1");
				date = parseChatDateTime(arr[4]);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;		
	}
}
