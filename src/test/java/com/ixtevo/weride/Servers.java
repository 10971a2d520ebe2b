package com.ixtevo.weride;

import java.io.IOException;
import java.net.BindException;

import server.Backend;
import server.ChatServer;
import server.Store;

/**
 * The two server replacements of stubs/server on one new store, on free 127.0.0.1 ports, with the
 * app's address settings (weride.api.base, weride.chat.host) pointing at them. SyncDefinitions
 * keeps the image base it reads when it loads, once per Robolectric sandbox, so a later start in
 * the same JVM takes the ports of the one before when they are free.
 */
public final class Servers {

	private static int lastHttpPort;
	private static int lastChatPort;

	public final Backend backend;
	public final ChatServer chat;

	private Servers(Backend backend, ChatServer chat) {
		this.backend = backend;
		this.chat = chat;
	}

	public static Servers start() throws IOException {
		Store store = new Store();
		Backend backend;
		try {
			backend = Backend.start(lastHttpPort, store);
		} catch (BindException e) {
			backend = Backend.start(0, store);
		}
		ChatServer chat;
		try {
			chat = ChatServer.start(lastChatPort, store);
		} catch (BindException e) {
			chat = ChatServer.start(0, store);
		}
		lastHttpPort = backend.getPort();
		lastChatPort = chat.getPort();
		System.setProperty("weride.api.base", backend.getBaseUrl());
		System.setProperty("weride.chat.host", chat.getAddress());
		return new Servers(backend, chat);
	}

	public Store store() {
		return backend.getStore();
	}

	public void stop() {
		chat.stop();
		backend.stop();
	}
}
