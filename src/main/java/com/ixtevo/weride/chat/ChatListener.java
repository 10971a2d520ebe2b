/*
 * Callbacks for when a ChatsService binding is made or lost.
 */
package com.ixtevo.weride.chat;

public interface ChatListener {
	public void onChatServiceConnected(ChatsService service);
	public void onChatServiceDisconnected();
}
