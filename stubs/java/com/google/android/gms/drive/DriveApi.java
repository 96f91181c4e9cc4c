/*
 * Each call returns a PendingResult around work done through Drive REST v2 rather than Play
 * services, and any IOException becomes an INTERNAL_ERROR status holding the exception's text,
 * with a null payload.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for Google Play services' DriveApi. Its work goes to Drive REST v2
 * (https://www.googleapis.com) as the signed-in account, so the app's own REST calls see the same files.
 */
public final class DriveApi {
	public static final class DriveContentsResult implements Result {
		private final Status status;
		private final DriveContents contents;

		DriveContentsResult(Status status, DriveContents contents) {
			this.status = status;
			this.contents = contents;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public DriveContents getDriveContents() {
			return contents;
		}
	}

	public static final class DriveIdResult implements Result {
		private final Status status;
		private final DriveId driveId;

		DriveIdResult(Status status, DriveId driveId) {
			this.status = status;
			this.driveId = driveId;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public DriveId getDriveId() {
			return driveId;
		}
	}

	DriveApi() {
	}

	/** Empty contents in a local file, for a file still to be created. */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<>(() -> {
			try {
				return new DriveContentsResult(ok(), new DriveContents(client.getContext(), null, null));
			} catch (IOException e) {
				return new DriveContentsResult(failed(e), null);
			}
		});
	}

	public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
		return new PendingResult<>(() -> {
			try {
				return new DriveIdResult(ok(), new DriveId(rest(client.getContext()).files().get(resourceId).execute().getId()));
			} catch (IOException e) {
				return new DriveIdResult(failed(e), null);
			}
		});
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return id.asDriveFile();
	}

	public CreateFileActivityBuilder newCreateFileActivityBuilder() {
		return new CreateFileActivityBuilder();
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	/** Drive REST v2 as the account chosen at sign-in. */
	static com.google.api.services.drive.Drive rest(Context context) {
		// Not part of Play services: the credential asks only for the drive.file scope and acts as
		// whatever account StandInSignInActivity reports.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singletonList(Drive.SCOPE_FILE.toString()));
		credential.setSelectedAccountName(StandInSignInActivity.signedInAccount(context));
		return new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName("Drive stand-in").build();
	}

	static Status ok() {
		return new Status(Status.SUCCESS, "OK");
	}

	static Status failed(IOException e) {
		Log.w("DriveStandIn", "Drive call failed", e);
		return new Status(Status.INTERNAL_ERROR, String.valueOf(e));
	}
}
