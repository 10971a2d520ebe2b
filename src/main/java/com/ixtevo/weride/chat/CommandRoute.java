/*
 * Route chat command carrying a route ID and an escaped title, sent as 1;4;routeID;title;.
 */
package com.ixtevo.weride.chat;

public class CommandRoute extends Command {
	private static final long serialVersionUID = 1710651508899343957L;
	
	public long routeID = 0;
	public String routeTitle = "";
	
	@Override
	public String getCommandSend() {
		String s = "";
		s += "1"; // command type
		s += ";";
		s += "4"; // command code
		s += ";";		
		s += routeID;
		s += ";";
		s += validateChatString(routeTitle);
		s += ";";
		s += "\n"; // end line
		return s;
	}

	/**
	 * Incoming fields: 2 sender name, 3 route ID, 4 escaped title, 5 date; a bad number or a
	 * missing field returns false.
	 */
	@Override
	public boolean parseFromString(String s) {
		boolean res = false;
		String[] arr = s.split(";");
		if(arr.length >= 5) {
			isMine = false;
			try {
				userName = arr[2];
				routeID = Long.parseLong(arr[3]);
				routeTitle = normalizeChatString(arr[4]);
				date = parseChatDateTime(arr[5]);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;		
	}
}
