package com.ixtevo.weride;

import java.io.IOException;

import server.Backend;
import server.ChatServer;
import server.Store;

/**
 * The two server replacements of stubs/server on one store, on free 127.0.0.1 ports, with the
 * app's address settings (weride.api.base, weride.chat.host) pointing at them. Set before the app
 * loads its classes: SyncDefinitions keeps the image base it reads at class load.
 */
public final class Servers {

	public final Backend backend;
	public final ChatServer chat;

	private Servers(Backend backend, ChatServer chat) {
		this.backend = backend;
		this.chat = chat;
	}

	public static Servers start() throws IOException {
		Store store = new Store();
		Backend backend = Backend.start(0, store);
		ChatServer chat = ChatServer.start(0, store);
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
