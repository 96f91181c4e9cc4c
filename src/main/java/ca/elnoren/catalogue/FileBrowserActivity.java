/*
 * A minimal folder browser. onCreate wires the tap handler and shows the start folder; tapping a
 * folder lists it in place, and tapping a file returns it. show fills entries and the adapter's
 * strings in the same order, so a list position indexes both.
 */
package ca.elnoren.catalogue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file, starting in the "...directoryPath" extra. A tapped file comes back as RESULT_OK with
 * its absolute path in "...filePathRet". Back finishes with RESULT_CANCELED and no data Intent,
 * which is how the caller tells a cancel.
 */
public class FileBrowserActivity extends AppCompatActivity {

	private ArrayAdapter<String> adapter;
	/**
	 * Position i in the list view is entries.get(i); both are cleared and refilled together by
	 * show.
	 */
	private final List<File> entries = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = findViewById(R.id.file_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			File f = entries.get(position);
			if (f.isDirectory()) {
				show(f);
			} else {
				setResult(RESULT_OK, new Intent().putExtra("ca.elnoren.androidfilebrowser.filePathRet", f.getAbsolutePath()));
				finish();
			}
		});
		String path = getIntent().getStringExtra("ca.elnoren.androidfilebrowser.directoryPath");
		// Without the extra, browsing starts at the external storage root.
		show(path != null ? new File(path) : Environment.getExternalStorageDirectory());
	}

	/** Lists dir: ".." (when it has a parent), then its folders, then its files, each by name. */
	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		// A filesystem root has no parent, so no ".." row appears there; tapping ".." lists the
		// parent because it is a folder.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read or for a non-folder, which is then
		// shown as empty.
		if (files == null) files = new File[0];
		// Files compare by abstract path name, and all these share one parent, so they end up
		// ordered by name.
		Arrays.sort(files);
		// Pass 0 adds folders with a trailing "/", pass 1 adds files, each in sorted order.
		for (int pass = 0; pass < 2; pass++) {
			for (File f : files) {
				if (f.isDirectory() == (pass == 0)) {
					entries.add(f);
					adapter.add(pass == 0 ? f.getName() + "/" : f.getName());
				}
			}
		}
	}
}
