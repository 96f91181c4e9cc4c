package com.google.android.gms.drive.events;

/** Stand-in for Google Play services' Drive ChangeListener. */
public interface ChangeListener {
	void onChange(ChangeEvent event);
}
