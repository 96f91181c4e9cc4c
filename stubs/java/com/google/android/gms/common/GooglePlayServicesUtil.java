package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' GooglePlayServicesUtil. The stand-in services are part of the app, so they are always there. */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// A fixed answer; Play services can report missing or outdated services.
		return ConnectionResult.SUCCESS;
	}

	/** No error of the stand-in can be fixed by the user. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
