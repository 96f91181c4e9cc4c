/*
 * Pushes locally queued catalogue edits to Drive. Pending FileRevision rows are grouped by Drive
 * file id; each file is downloaded and parsed, its revisions are applied in order, and the whole
 * file is rewritten. A file's rows are deleted only after its upload succeeds. A broadcast at the
 * end tells the app that files may have changed.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ca.elnoren.catalogue.model.AppDatabase;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.FileHeader;
import ca.elnoren.catalogue.model.FileRevision;
import ca.elnoren.catalogue.model.FileRevisionDao;
import ca.elnoren.catalogue.model.ListViewModel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the pending FileRevisions into their Drive files. The sync account is only the
 * framework's handle; each file is written with the Google account stored in its rows.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "SyncAdapter";

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		FileRevisionDao dao = AppDatabase.getAppDatabase(getContext()).fileRevisionDao();
		// LinkedHashMap keeps files in the order of their first loaded revision, and each list
		// keeps loadAll's order, which is the order the edits are replayed in.
		Map<String, List<FileRevision>> byFile = new LinkedHashMap<>();
		for (FileRevision rev : dao.loadAll()) {
			if (!byFile.containsKey(rev.getFileId())) byFile.put(rev.getFileId(), new ArrayList<>());
			byFile.get(rev.getFileId()).add(rev);
		}
		ObjectMapper mapper = CatalogueApplication.mapper;
		for (Map.Entry<String, List<FileRevision>> e : byFile.entrySet()) {
			String fileId = e.getKey();
			List<FileRevision> revs = e.getValue();
			try {
				// The first row's account is used for the whole file.
				Drive service = ListViewModel.driveService(getContext(), revs.get(0).getAccount());
				List<Entity> entities = new ArrayList<>();
				// Reading the current file first means the revisions replay on top of whatever
				// Drive holds now, not on a local copy.
				ListViewModel.readFile(service, service.files().get(fileId).execute().getDownloadUrl(), entities);
				for (FileRevision rev : revs) rev.apply(entities);

				// Same layout as TouchDBService writes: the header line, then one entity per line.
				StringBuilder out = new StringBuilder();
				// The header always carries latestFileVersion, so every file written here gets the
				// current header.
				out.append(mapper.writeValueAsString(new FileHeader(CatalogueApplication.latestFileVersion))).append("\n");
				for (Entity entity : entities) out.append(mapper.writeValueAsString(entity)).append("\n");
				// Empty File metadata changes only the content, sent as UTF-8 bytes with
				// ListViewModel.MIME_TYPE.
				service.files().update(fileId, new File(),
						new ByteArrayContent(ListViewModel.MIME_TYPE, out.toString().getBytes("UTF-8"))).execute();
				// Only the rows loaded and applied here are deleted; rows queued while this sync
				// ran stay for the next one.
				dao.delete(revs);
				Log.d(TAG, "Wrote " + revs.size() + " revisions to " + fileId);
			} catch (IOException ex) {
				// The rows stay for the next sync.
				Log.e(TAG, "Sync failed for " + fileId, ex);
				// The sync framework treats a counted IO exception as a soft error in the result.
				syncResult.stats.numIoExceptions++;
			}
		}
		// Sent even when nothing was pending or a file failed.
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(CatalogueActivity.FILES_CHANGED_ACTION));
	}
}
