/*
 * Base for chat worker runnables, giving them a shared ChatInfo and a helper that sends and then
 * saves.
 */
package com.ixtevo.weride.chat;

public abstract class ChatRunnable implements Runnable {
	protected final ChatInfo info;
	
	public ChatRunnable(ChatInfo info) {
		this.info = info;
	}
	
	/**
	 * Sets sendStatus to 1 or 2 by outcome, then saves commands under the info lock.
	 */
	protected boolean sendCommand(Command c) {
		boolean res = c.send(info, info.os);
		if(res) {
			c.sendStatus = 1;
		}
		else {
			c.sendStatus = 2;			
		}
		synchronized (info) {
			info.saveCommandsOffline(); 
		}
		return res;
	}
}
