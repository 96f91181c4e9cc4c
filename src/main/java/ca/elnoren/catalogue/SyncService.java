/*
 * Keeps one SyncAdapter per process in a static field, created under a class lock by the first
 * onCreate from the application context, and gives its binder to every bind.
 */
package ca.elnoren.catalogue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the sync framework the one SyncAdapter. */
public class SyncService extends Service {
	private static SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		synchronized (SyncService.class) {
			if (syncAdapter == null) syncAdapter = new SyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
