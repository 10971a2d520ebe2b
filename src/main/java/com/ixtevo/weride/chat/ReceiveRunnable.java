package com.ixtevo.weride.chat;

import android.os.Message;

import com.oblera.android.lib.AndroidUtils;

import java.io.IOException;

/**
 * Thread which listen and launch commands received in the defined chat. It
 * could send messages to the main thread
 * 
 */
public class ReceiveRunnable extends ChatRunnable {

	public ReceiveRunnable(ChatInfo c) {
		super(c);
	}

	@Override
	public void run() {
		boolean loop = true;
		while (loop) {
			try {
				// Read the command
				byte buf[] = new byte[1024];
				// l is the byte count of this read, or -1 at end of stream. Only the first l bytes
				// are decoded.
				int l = info.is.read(buf);
				// The connection closed!
				if (l <= 0) {
					if (info.handler != null)
						info.handler.sendMessage(Message.obtain(info.handler, 6, info));
					return;
				}

				// Several commands may arrive at the same time
				String[] commandsStr = AndroidUtils.byteArrayToString(buf, l)
						.split("\n");
				for (String commandStr : commandsStr) {
					System.out.println("Command received: " + commandStr);
					// Create and parse the command
					Command c = Command.createCommandFromString(commandStr);
					// Lines with no matching command type, or that fail to parse, are dropped
					// without storing or notifying.
					if (c != null && c.parseFromString(commandStr)) {
						// Store the command and save the list offline
						synchronized (info) {
							info.commands.add(c);
							info.saveCommandsOffline();
						}

						// Notify the main thread
						if (info.handler != null)
							info.handler.sendMessage(Message.obtain(
									info.handler, 5, c));
					}
				}
			} catch (IOException e) {
				// The user disconnected from network
				e.printStackTrace();

				// The main thread must close the chat
				if (info.handler != null) {
					info.handler.sendMessage(Message.obtain(info.handler, 6, info));
				}

				return;
			} catch (Exception e) {
				// Other failures skip the rest of this chunk but keep the loop running.
				e.printStackTrace();
			}

			// Check for the loop condition. We cannot check it in
			// the while statement as we want to send an ending message
			synchronized (info) {
				// Clearing info.handler, as LogoutRunnable does, ends this loop once the current
				// read returns.
				loop = info.handler != null && info.socket != null
						&& info.socket.isConnected();
			}
		}
	}

}
