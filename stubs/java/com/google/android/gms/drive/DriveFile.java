/*
 * Each call goes straight to Drive REST v2; open downloads the whole file before its result is
 * ready, unless write-only, and every mode gets the same read-write descriptor.
 */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.model.File;

import java.io.IOException;

/** Stand-in for Google Play services' DriveFile, working on the Drive file through Drive REST v2. */
public final class DriveFile {
	public static final int MODE_READ_WRITE = ParcelFileDescriptor.MODE_READ_WRITE;
	public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

	/** Never called: downloads here report no progress. */
	public interface DownloadProgressListener {
	}

	private final DriveId id;

	DriveFile(DriveId id) {
		this.id = id;
	}

	/** Write-only contents start empty; otherwise they hold the file's current bytes. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
		return new PendingResult<>(() -> {
			try {
				com.google.api.services.drive.Drive rest = DriveApi.rest(client.getContext());
				File remote = rest.files().get(id.getResourceId()).execute();
				return new DriveApi.DriveContentsResult(DriveApi.ok(), new DriveContents(client.getContext(), remote, mode == MODE_WRITE_ONLY ? null
						: rest.getRequestFactory().buildGetRequest(new GenericUrl(remote.getDownloadUrl())).execute().getContent()));
			} catch (IOException e) {
				return new DriveApi.DriveContentsResult(DriveApi.failed(e), null);
			}
		});
	}

	public PendingResult<Status> trash(GoogleApiClient client) {
		return new PendingResult<>(() -> {
			try {
				DriveApi.rest(client.getContext()).files().trash(id.getResourceId()).execute();
				return DriveApi.ok();
			} catch (IOException e) {
				return DriveApi.failed(e);
			}
		});
	}

	/** No listener is ever added here, so there is none to remove. */
	public PendingResult<Status> removeChangeListener(GoogleApiClient client, ChangeListener listener) {
		return new PendingResult<>(DriveApi::ok);
	}
}
