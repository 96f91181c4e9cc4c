/*
 * Only the Drive resource id is held, and decodeFromString accepts any string, where Play services
 * rejects one lacking its encoding's prefix.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Google Play services' DriveId. It is the Drive resource id; encoded it is that id as is. */
public final class DriveId implements Parcelable {
	private final String resourceId;

	DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	public static DriveId decodeFromString(String s) {
		return new DriveId(s);
	}

	public String encodeToString() {
		return resourceId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public DriveFile asDriveFile() {
		return new DriveFile(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(resourceId);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
