/*
 * Logout command, sent as 1;2; followed by a newline; parsing always succeeds.
 */
package com.ixtevo.weride.chat;

public class CommandLogout extends Command {
	private static final long serialVersionUID = 2517267881526844149L;

	@Override
	public String getCommandSend() {
		String s = "";
		s += "1"; // command type
		s += ";";
		s += "2"; // command code
		s += ";";
		s += "\n"; // end line
		return s;
	}

	@Override
	public boolean parseFromString(String s) {
		return true;		
	}
}
