package com.google.android.gms.drive;

import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play services' CreateFileActivityBuilder: its IntentSender starts StandInPickerActivity, which creates the file. */
public final class CreateFileActivityBuilder {
	private MetadataChangeSet metadata;
	private DriveContents contents;

	CreateFileActivityBuilder() {
	}

	public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
		this.metadata = metadata;
		return this;
	}

	public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
		this.contents = contents;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		// Unlike Google Play services, this stub accepts a client that is not connected.
		return StandInPickerActivity.sender(client.getContext(), new Intent(StandInPickerActivity.ACTION_CREATE)
				.putExtra(StandInPickerActivity.EXTRA_METADATA, metadata.file.toString())
				.putExtra(StandInPickerActivity.EXTRA_CONTENTS, contents.local.getPath()));
	}
}
