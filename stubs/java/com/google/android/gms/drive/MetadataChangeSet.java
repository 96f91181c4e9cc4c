/*
 * Each setter writes straight into the REST File, and DriveContents.commit sends that File as the
 * update's metadata.
 */
package com.google.android.gms.drive;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.util.Date;

/** Stand-in for Google Play services' MetadataChangeSet: the fields set, as a Drive REST v2 File (toString() is its JSON). */
public final class MetadataChangeSet {
	final File file;

	private MetadataChangeSet(File file) {
		this.file = file;
	}

	public static final class Builder {
		private final File file = new File();

		public Builder() {
			file.setFactory(GsonFactory.getDefaultInstance());
		}

		public Builder setMimeType(String mimeType) {
			file.setMimeType(mimeType);
			return this;
		}

		public Builder setTitle(String title) {
			file.setTitle(title);
			return this;
		}

		public Builder setDescription(String description) {
			file.setDescription(description);
			return this;
		}

		public Builder setLastViewedByMeDate(Date date) {
			file.setLastViewedByMeDate(new DateTime(date));
			return this;
		}

		public Builder setIndexableText(String text) {
			file.setIndexableText(new File.IndexableText().setText(text));
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(file);
		}
	}
}
