/*
 * Login command, sent as 1;1;userID;chatID; followed by a newline; parsing accepts any input and
 * returns true.
 */
package com.ixtevo.weride.chat;

import com.ixtevo.weride.Globals;

public class CommandLogin extends Command {
	private static final long serialVersionUID = 7680247505088077954L;
	
	public long chatID = 0;
	
	@Override
	public String getCommandSend() {
		String s = "";
		s += "1"; // command type
		s += ";";
		s += "1"; // command code
		s += ";";
		s += String.valueOf(Globals.getUserID());
		s += ";";
		s += String.valueOf(chatID);
		s += ";";
		s += "\n"; // end line		
		return s;
	}

	@Override
	public boolean parseFromString(String s) {
		return true;		
	}
}
