package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ResultCallback; called on the main thread. */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
