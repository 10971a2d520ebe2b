/*
 * Holds per-chat state shared by the chat threads: the socket and its streams, the UI adapter and
 * handler, and a copy of the adapter's commands that is serialized to one file per chat ID.
 */
package com.ixtevo.weride.chat;

import android.content.Context;
import android.os.Handler;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.adapters.ChatAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class ChatInfo {
	private Context ctx = null;
	
	public Long chatID = null;
	public ChatAdapter adapter = null;
	public ArrayList<Command> commands = new ArrayList<Command>(); // adapter copy for save commands
	public Handler handler = null;
	public Socket socket = null;
	public InputStream is = null;
	public OutputStream os = null;

	public ChatInfo(Context ctx) {
		this.ctx = ctx;
	}
	
	public void saveCommandsOffline() {
		AndroidUtils.serializeObject(ctx, getFilename(chatID), commands);
	}
	
	/**
	 * adapter must be set; replaces commands with the adapter's current items, in order.
	 */
	public void loadCommandsFromAdapter() {
		commands.clear();
		for(int i = 0; i < adapter.getCount(); i ++) {
			commands.add(adapter.getItem(i));
		}
	}
	
	/**
	 * Clears the adapter first, so a missing or non-list file leaves it empty; list entries that
	 * are not a Command are skipped.
	 */
	public static void loadCommandsOffline(Context ctx, long chatID, ChatAdapter adapter) {
		synchronized (adapter) {
			adapter.clear();
			
			Object o = AndroidUtils.deserializeObject(ctx, getFilename(chatID));
			if(o == null || !(o instanceof ArrayList<?>)) {
				return;
			}
			ArrayList<?> commands = (ArrayList<?>) o;
			for (Object c : commands) {
				if(c instanceof Command) {
					adapter.add((Command) c);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * E.g. chatID 42 maps to the file name chat-42.
	 */
	private static String getFilename(long chatID) {
		return "chat-" + chatID;
	}
}
