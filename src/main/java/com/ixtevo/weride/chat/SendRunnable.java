package com.ixtevo.weride.chat;

import android.os.Message;

/**
 * Thread which send commands to the chat. It could send messages to the main
 * thread
 * 
 */
public class SendRunnable extends ChatRunnable {

	/**
	 * The command which we want to send
	 */
	private Command c;

	/**
	 * Create a new runnable which sends a command
	 * 
	 * @param c
	 *            The object which maintains info about the chat
	 * @param cmd
	 *            The command to send
	 */
	public SendRunnable(ChatInfo c, Command cmd) {
		super(c);
		this.c = cmd;
	}

	@Override
	public void run() {
		// Handler codes: 3 means sent, 4 means not sent.
		try {
			// Send the command
			if (sendCommand(c)) {
				// If we sent the command, then notify the handler
				if (info.handler != null)
					info.handler.sendMessage(Message.obtain(info.handler, 3, c));
			} else {
				// If we didn't send the command, then notify the handler
				if (info.handler != null)
					info.handler.sendMessage(Message.obtain(info.handler, 4, c));
			}
		} catch (Exception e) {
			// The socket closed before we sent the command for any reason!
			c.sendStatus = 2;

			// Save command info
			synchronized (info) {
				info.saveCommandsOffline();
			}
			e.printStackTrace();

			// The main thread must close the chat
			if (info.handler != null) {
				// Order matters: the command's failure (4) is reported before the chat-closed
				// notice (6).
				info.handler.sendMessage(Message.obtain(info.handler, 4, c));
				info.handler.sendMessage(Message.obtain(info.handler, 6, info));
			}
		}
	}
}
