/*
 * Connects a chat's socket to the chat server, opens its streams, copies the adapter's commands
 * and sends a login command. It sends the handler message 1 on success or 6 on an I/O error. A
 * ReceiveRunnable thread is started only if the socket is connected.
 */
package com.ixtevo.weride.chat;

import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LoginRunnable extends ChatRunnable {
	public LoginRunnable(ChatInfo info) {
		super(info);
	}

	/**
	 * The chat server, host:port; system property weride.chat.host overrides the built-in one.
	 */
	static InetSocketAddress chatAddress() {
		// Splits at the last colon, e.g. a:b:99 gives host a:b and port 99; a value with no colon
		// makes substring throw.
		String hp = System.getProperty("weride.chat.host", "chat.server.example:1847");
		int i = hp.lastIndexOf(':');
		return new InetSocketAddress(hp.substring(0, i), Integer.parseInt(hp.substring(i + 1)));
	}

	@Override
	public void run() {
		boolean to_exit = false;
		
		// loop until the socket is connected or an I/O error occurs
		while(!to_exit) {
			// Only success or an IOException sets to_exit; any other exception is printed and the
			// connect is tried again.
			try {
				info.socket.connect(chatAddress(), 5000);
				info.socket.setSoTimeout(0);
				synchronized (info) {
					if(info.socket.isConnected()) {
						info.is = info.socket.getInputStream();
						info.os = info.socket.getOutputStream();
						// Copies the adapter before sendCommand, because sending saves
						// info.commands to the chat file.
						info.loadCommandsFromAdapter();
					    CommandLogin c = new CommandLogin();
					    c.chatID = info.chatID;
						sendCommand(c);
					}
					if(info.socket.isConnected() && info.handler != null) {
						// 1 - logged in
					    info.handler.sendMessage(Message.obtain(info.handler, 1));
					}
					to_exit = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(info != null && info.handler != null) {
					synchronized (info.handler) {
						// 6 - connection error
						info.handler.sendMessage(
							Message.obtain(info.handler, 6, info)
						);													
					}
				}
				to_exit = true; // no internet connection
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// start receiving only once connected
		if(info.socket.isConnected()) {
			Thread ReceiveThread = new Thread(new ReceiveRunnable(info), "ReceiveRunnable");
			ReceiveThread.start();
		} 
    }
}
