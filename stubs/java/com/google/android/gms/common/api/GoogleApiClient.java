package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient. The stand-in APIs run inside the app, so
 * connecting always succeeds; the Drive calls act for the account chosen at sign-in.
 */
public final class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		connected = true;
	}

	public ConnectionResult blockingConnect() {
		connect();
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		private final Context context;
		private boolean autoManage;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addApi(Api api, Object options) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		/** The signed-in account is the default one. */
		public Builder useDefaultAccount() {
			return this;
		}

		/** The client is connected for the activity; connecting cannot fail, so the listener is never called. */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			// The activity and listener are ignored: the client connects once at build and never
			// disconnects, unlike Play services, which ties it to the activity's start and stop.
			autoManage = true;
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(context.getApplicationContext());
			if (autoManage) client.connect();
			return client;
		}
	}
}
