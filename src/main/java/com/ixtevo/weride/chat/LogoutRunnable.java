package com.ixtevo.weride.chat;

import android.os.Handler;
import android.os.Message;

/**
 * Thread which logout from chat and close the connection with socket
 * 
 */
public class LogoutRunnable extends ChatRunnable {

	/**
	 * May be null; then no logout message is posted, but the socket is still closed.
	 */
	private Handler mainHandler;

	public LogoutRunnable(ChatInfo c, Handler mainHandler) {
		super(c);
		this.mainHandler = mainHandler;
	}

	@Override
	public void run() {
		try {
			// Send the logout command
			synchronized (info) {
				// Holding the lock on info keeps this exclusive with the receive thread's command
				// storage and loop check. The logout command is only sent while connected, but the
				// socket is closed either way.
				if (info.socket.isConnected()) {
					CommandLogout c = new CommandLogout();
					sendCommand(c);
				}

				// We close the socket
				info.socket.close();

				// Then we notify the main thread that logout is done
				if (mainHandler != null)
					mainHandler.sendMessage(Message.obtain(info.handler, 2,
							info));

				// We won't notify the handler as this instance is destroyed
				info.handler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
