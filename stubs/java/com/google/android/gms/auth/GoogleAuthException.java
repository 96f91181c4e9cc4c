package com.google.android.gms.auth;

/** Stand-in for Google Play services' GoogleAuthException (caught by google-api-client-android's GoogleAccountCredential). */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
