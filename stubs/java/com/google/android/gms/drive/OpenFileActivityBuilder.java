/*
 * Only the MIME types reach the picker, which needs exact type matches.
 */
package com.google.android.gms.drive;

import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play services' OpenFileActivityBuilder: its IntentSender starts StandInPickerActivity listing the files. */
public final class OpenFileActivityBuilder {
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String[] mimeTypes;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		return StandInPickerActivity.sender(client.getContext(), new Intent(StandInPickerActivity.ACTION_OPEN)
				.putExtra(StandInPickerActivity.EXTRA_MIME_TYPES, mimeTypes));
	}
}
