package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: a status code (0 is success) and a message. */
public final class Status implements Result {
	public static final int SUCCESS = 0;
	public static final int INTERNAL_ERROR = 8;

	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return statusCode <= SUCCESS;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
