/*
 * In Play services ChangeEvent is a class, not an interface.
 */
package com.google.android.gms.drive.events;

/** Stand-in for Google Play services' Drive ChangeEvent. The stand-in never sends one: no listener is ever added. */
public interface ChangeEvent {
	boolean hasBeenDeleted();

	boolean hasContentChanged();

	boolean hasMetadataChanged();
}
