package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient. */
public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	public String getErrorMessage() {
		return isSuccess() ? null : "Connection failed: " + statusCode;
	}
}
