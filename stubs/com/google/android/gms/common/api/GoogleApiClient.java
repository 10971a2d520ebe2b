/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base), not the real SDK:
 * there is no Play services process to bind to, so connect() always succeeds; onConnected is posted on the
 * main looper, as the real connection reports it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect only posts onConnected to the registered callbacks; disconnect cancels that post, and
 * suspension or failure callbacks never run.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Runnable pendingConnect;
	private boolean connected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || pendingConnect != null) {
			return;
		}
		pendingConnect = new Runnable() {
			@Override
			public void run() {
				pendingConnect = null;
				connected = true;
				for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
					callback.onConnected(null);
				}
			}
		};
		mainHandler.post(pendingConnect);
	}

	public void disconnect() {
		if (pendingConnect != null) {
			mainHandler.removeCallbacks(pendingConnect);
			pendingConnect = null;
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return pendingConnect != null;
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The api is ignored, and build accepts none, unlike the real Builder, which requires one.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/** Never called: connecting cannot fail here. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}
}
