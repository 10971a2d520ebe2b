/*
 * Text chat command: the message is escaped when sent, as 1;3;text;, and unescaped when parsed.
 */
package com.ixtevo.weride.chat;

public class CommandMessage extends Command {
	private static final long serialVersionUID = -5815512687641640661L;

	public String message = "";

	@Override
	public String getCommandSend() {
		String s = "";
		s += "1"; // command type
		s += ";";
		s += "3"; // command code
		s += ";";
		s += validateChatString(message);
		s += ";";
		s += "\n"; // end line
		return s;
	}

	/**
	 * Needs at least five fields: 2 sender name, 3 date, 4 escaped text; with fewer it returns
	 * false and changes nothing.
	 */
	@Override
	public boolean parseFromString(String s) {
		boolean res = false;
		String[] arr = s.split(";");
		if(arr.length >= 5) {
			isMine = false;
			try {
				userName = arr[2];
				date = parseChatDateTime(arr[3]);
				message = normalizeChatString(arr[4]);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;		
	}
}
