/*
 * Bound service that keeps one ChatInfo per chat ID in a static map and starts a new thread for
 * each network step. loginChat prepares a fresh socket and starts a LoginRunnable, sendCommand
 * starts a SendRunnable, and logoutChat either drops the map entry or starts a LogoutRunnable.
 * Static members record whether the service is alive and how many image uploads are in progress.
 */
package com.ixtevo.weride.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.ixtevo.weride.adapters.ChatAdapter;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

public class ChatsService extends Service {
	private static boolean isStarted = false;
	
	private static HashMap<Long, ChatInfo> chatsGroupId = new HashMap<Long, ChatInfo>();
	
	/**
	 * CommandImage.send raises this before each upload and lowers it afterwards; decImagesSending
	 * stops at zero.
	 */
	private static int numImagesSending = 0;
	
	public static boolean isStarted() {
		return isStarted;
	}
	
	public int getChatsCount() {
		return chatsGroupId.size(); 
	}
	
	public static synchronized void incImagesSending() {
		++numImagesSending;
	}
	
	public static synchronized void decImagesSending() {
		if(numImagesSending > 0) {
			--numImagesSending;
		}
	}
	
	public static synchronized int getNumImagesSending() {
		return numImagesSending;
	}

	public class LocalBinder extends Binder {
	      public ChatsService getService() {
	          return ChatsService.this;
	      }
	  }

	// This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Returns at once, before the connection is made; a java.net.Socket cannot be reconnected
	 * after close, so a new one is created for both new and reused entries.
	 */
	public ChatInfo loginChat(long chatID, ChatAdapter adapter, Handler handler) {
		ChatInfo info;
		synchronized (chatsGroupId) {
			info = chatsGroupId.get(chatID);
			if(info == null) {
				info = new ChatInfo(this);
				info.chatID = chatID;
				chatsGroupId.put(chatID, info);
				info.chatID = chatID;
				info.socket = new Socket();
			}
			else {
				// The existing ChatInfo is reused, so callers already holding it see the new
				// socket; its old socket is closed first if it was connected.
				if(info.socket != null && info.socket.isConnected()) {
					try {
						info.socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				info.socket = new Socket();
			}
			try {
				info.socket.setKeepAlive(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			info.adapter = adapter;
			info.handler = handler;
		}
		
		Thread ChatsLoginThread = new Thread(new LoginRunnable(info), "LoginRunnable");
		ChatsLoginThread.start();
		
		return info;
	}
	
	/**
	 * A chat whose socket is not connected is simply removed from the map; a connected one is
	 * passed, with handler, to a LogoutRunnable thread.
	 */
	public void logoutChat(Handler handler, ChatInfo info) {
		if(!info.socket.isConnected()) {
			removeChatInfo(info);
		}
		else {
			Thread ChatsLogoutThread = new Thread(new LogoutRunnable(info, handler), "LogoutRunnable");
			ChatsLogoutThread.start();
		}
	}
	
	public void removeChatInfo(ChatInfo info) {
		chatsGroupId.remove(info.chatID);
	}
	
	public void sendCommand(ChatInfo info, Command c) {
		Thread SendThread = new Thread(new SendRunnable(info, c), "SendRunnable");
		SendThread.start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("ChatsService created");
		isStarted = true;
	}

	@Override
	public void onDestroy() {
		System.out.println("ChatsService destroyed");
		isStarted = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}	
}
