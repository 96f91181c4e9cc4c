/*
 * Drive calls run on AsyncTask's thread pool, and the list and the answer are set only through
 * runOnUiThread; a failure just logs and finishes with no result set, which reaches the caller as
 * RESULT_CANCELED.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Play services' Drive create and open screens, as the signed-in account.
 * ACTION_CREATE creates the file on Drive with the initial metadata and contents and answers
 * RESULT_OK with its DriveId in OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID. ACTION_OPEN
 * lists the account's untrashed files of the given MIME types; picking one answers the same
 * way. Back or a failure answers RESULT_CANCELED.
 */
public class StandInPickerActivity extends Activity {
	static final String ACTION_CREATE = "com.google.android.gms.drive.CREATE_FILE";
	static final String ACTION_OPEN = "com.google.android.gms.drive.OPEN_FILE";
	static final String EXTRA_METADATA = "metadata";
	static final String EXTRA_CONTENTS = "contents";
	static final String EXTRA_MIME_TYPES = "mimeTypes";

	static IntentSender sender(Context context, Intent intent) {
		intent.setClass(context, StandInPickerActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every sender with the same action share
		// one PendingIntent, so the newest extras replace earlier ones.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent in = getIntent();
		final ListView list = new ListView(this);
		setContentView(list);
		setTitle(ACTION_CREATE.equals(in.getAction()) ? "Saving to Drive" : "Open from Drive");
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				com.google.api.services.drive.Drive rest = DriveApi.rest(this);
				if (ACTION_CREATE.equals(in.getAction())) {
					File metadata = GsonFactory.getDefaultInstance().fromString(in.getStringExtra(EXTRA_METADATA), File.class);
					java.io.File contents = new java.io.File(in.getStringExtra(EXTRA_CONTENTS));
					com.google.api.services.drive.Drive.Files.Insert insert = rest.files().insert(metadata, new FileContent(metadata.getMimeType(), contents));
					insert.getMediaHttpUploader().setDirectUploadEnabled(true);
					String id = insert.execute().getId();
					contents.delete();
					runOnUiThread(() -> answer(id));
				} else {
					List<String> types = Arrays.asList(in.getStringArrayExtra(EXTRA_MIME_TYPES));
					final List<File> files = new ArrayList<>();
					final List<String> titles = new ArrayList<>();
					for (File f : rest.files().list().setQ("trashed = false").execute().getItems()) {
						if (types.contains(f.getMimeType())) {
							files.add(f);
							titles.add(f.getTitle());
						}
					}
					runOnUiThread(() -> {
						list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
						list.setOnItemClickListener((parent, view, position, id) -> answer(files.get(position).getId()));
					});
				}
			} catch (Exception e) {
				Log.w("DriveStandIn", "Drive picker failed", e);
				runOnUiThread(this::finish);
			}
		});
	}

	private void answer(String resourceId) {
		setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId(resourceId)));
		finish();
	}
}
