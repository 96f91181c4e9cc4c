/*
 * The bytes live in a temp file in the app's cache folder behind one read-write descriptor,
 * whatever mode the file was opened in; commit uploads at once through Drive REST v2 and deletes
 * the temp file whether or not the upload worked.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Stand-in for Google Play services' DriveContents: the file's bytes in a local file, read and
 * written through getParcelFileDescriptor(); commit uploads them (a new revision on Drive).
 */
public final class DriveContents {
	final java.io.File local;
	/** The Drive file as it was when opened; null for new contents. */
	private final File remote;
	private final ParcelFileDescriptor descriptor;

	DriveContents(Context context, File remote, InputStream content) throws IOException {
		this.remote = remote;
		local = java.io.File.createTempFile("drive", null, context.getCacheDir());
		if (content != null) try (FileOutputStream out = new FileOutputStream(local)) {
			IOUtils.copy(content, out);
		}
		descriptor = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	public ParcelFileDescriptor getParcelFileDescriptor() {
		return descriptor;
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
		return commit(client, changeSet, null);
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet, ExecutionOptions options) {
		return new PendingResult<>(() -> {
			try {
				com.google.api.services.drive.Drive rest = DriveApi.rest(client.getContext());
				if (options != null && options.conflictStrategy == ExecutionOptions.CONFLICT_STRATEGY_KEEP_REMOTE
						&& !Objects.equals(String.valueOf(rest.files().get(remote.getId()).execute().getModifiedDate()), String.valueOf(remote.getModifiedDate()))) {
					return new Status(Status.SUCCESS, "Changed on Drive since it was opened: the remote file is kept");
				}
				com.google.api.services.drive.Drive.Files.Update update = rest.files().update(remote.getId(),
						changeSet == null ? new File() : changeSet.file, new FileContent(remote.getMimeType(), local));
				update.getMediaHttpUploader().setDirectUploadEnabled(true);
				update.execute();
				return DriveApi.ok();
			} catch (IOException e) {
				return DriveApi.failed(e);
			} finally {
				local.delete();
			}
		});
	}
}
