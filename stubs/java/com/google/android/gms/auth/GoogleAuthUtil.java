package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, as google-api-client-android's
 * GoogleAccountCredential calls it. The token names the account; the stand-in Drive server
 * reads the caller from "Authorization: Bearer standin.<account name>".
 */
public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/**
	 * Ignores scope and never throws; real Play services can fail here.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		return "standin." + accountName;
	}

	/** Stand-in tokens do not expire, so there is nothing to drop. */
	public static void invalidateToken(Context context, String token) {
	}
}
