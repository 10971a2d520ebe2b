/*
 * Abstract serializable chat command. Subclasses build a semicolon-separated line to send and
 * parse incoming lines. This class writes that line to a stream, escapes text fields, and maps the
 * code in field 1 to a subclass.
 */
package com.ixtevo.weride.chat;

import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.Utils;

import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Command implements Serializable {
	private static final long serialVersionUID = 5704822992232317167L;
	public boolean isMine = true;
	public String userName = "";
	public Date date = Utils.now();
	public int sendStatus = 0; // 0 - not sent; 1 - sent; 2 - error
	
	Command() {
	}
	
	public boolean useInfoBubble() {
		return this instanceof CommandImage || this instanceof CommandRoute || this instanceof CommandWeSpot;		
	}
	
	/**
	 * Escapes characters that would break the line format, e.g. a;b becomes a&#59b; null or empty
	 * input gives an empty string.
	 */
	String validateChatString(String s) {
		if(s == null || s.length() == 0) {
			return "";
		}
		s = s.replace(";", "&#59");
		s = s.replace("\n", "&#13");
		return s;
	}
	
	String normalizeChatString(String s) {
		if(s == null || s.length() == 0) {
			return "";
		}
		s = s.replace("&#59", ";");
		s = s.replace("&#13", "\n");
		return s;		
	}
	
	/**
	 * Returns null, after printing the stack trace, when s does not match the UTC pattern.
	 */
	Date parseChatDateTime(String s) {
		Date d = null;
		try {
	    	DateFormat converter = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss.S'Z'", Locale.ENGLISH);
			converter.setTimeZone(TimeZone.getTimeZone("UTC"));
						
	    	d = converter.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Writes nothing and returns false when getCommandSend gives an empty string; an exception
	 * while writing also returns false.
	 */
	public boolean send(ChatInfo info, OutputStream os) {
		boolean res = false;
		String s = getCommandSend();
		if(s.length() != 0) {
			System.out.println("Command: " + s);
			try {
				os.write(AndroidUtils.stringToByteArray(s));
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
		
	public abstract String getCommandSend();
    public abstract boolean parseFromString(String s);
	
	/**
	 * Gives an empty instance of the subclass for code 3, 4, 5 or 6 in field 1, e.g. 0;3;...
	 * yields a CommandMessage, and the caller must still call parseFromString. Any other code, or
	 * a malformed line, gives null.
	 */
	public static Command createCommandFromString(String s) {
		try {
			String[] arr = s.split(";");
			int command = Integer.parseInt(arr[1]);
			switch(command) {
			case 3:
				return new CommandMessage();
			case 4:
				return new CommandRoute();
			case 5:
				return new CommandImage();
			case 6:
				return new CommandWeSpot();			
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
}
