/*
 * Shows a Drive file's permission list and can add a writer. onCreate starts a ShareTask with no
 * argument just to list, and the share button starts one with the typed email, which inserts a
 * permission and then lists again. Each task builds its own Drive REST client from the account in
 * the intent and runs on AsyncTask's default executor, which runs tasks one at a time. A
 * successful result replaces the list; a failure shows a toast and keeps the old rows.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import ca.elnoren.catalogue.model.Converters;

import com.google.android.gms.drive.Drive;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists who has the Drive file of the "driveId" extra and, when "isEditable", shares it as a writer
 * with an email address. Uses the "account" extra's Drive REST access.
 */
public class ShareActivity extends AppCompatActivity {

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		setTitle("Share");
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.share_list)).setAdapter(adapter);

		// A read-only catalogue only shows who has it.
		if (getIntent().getBooleanExtra("isEditable", false)) {
			final EditText email = findViewById(R.id.share_email);
			findViewById(R.id.share_button).setOnClickListener(v -> {
				// The email is passed by value and the field is cleared at once, before the task
				// finishes.
				new ShareTask().execute(email.getText().toString().trim());
				email.setText("");
			});
		} else {
			findViewById(R.id.share_controls).setVisibility(View.GONE);
		}
		// The listing-only run, with no email argument.
		new ShareTask().execute();
	}

	/** Shares with the email given (if any), then lists the file's permissions. */
	private class ShareTask extends AsyncTask<String, Void, List<String>> {
		@Override
		protected List<String> doInBackground(String... email) {
			Account account = Converters.accountFromString(getIntent().getStringExtra("account"));
			String fileId = getIntent().getStringExtra("driveId");
			// The credential asks only for the Drive file scope, and its account must be selected
			// before the first request.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ShareActivity.this, Collections.singletonList(Drive.SCOPE_FILE.toString()));
			credential.setSelectedAccount(account);
			com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Movie Catalog").build();
			try {
				// email.length is 0 for the listing-only run from onCreate.
				if (email.length > 0) {
					// Grants write access as a user permission addressed by the email.
					Permission p = new Permission().setType("user").setRole("writer").setValue(email[0]);
					service.permissions().insert(fileId, p).execute();
				}
				List<String> rows = new ArrayList<>();
				for (Permission p : service.permissions().list(fileId).execute().getItems()) {
					// The label falls back from the display name to the email to the permission
					// type, so a permission with neither a name nor an email shows, for example,
					// "anyone (reader)".
					String who = p.getName() != null ? p.getName() : p.getEmailAddress() != null ? p.getEmailAddress() : p.getType();
					rows.add(who + " (" + p.getRole() + ")");
				}
				return rows;
			} catch (IOException e) {
				// Any network or API error, including a failed insert, skips the listing and
				// returns null.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> rows) {
			// Null marks a failure; the rows already shown stay.
			if (rows == null) {
				Toast.makeText(ShareActivity.this, "Could not reach Google Drive", Toast.LENGTH_SHORT).show();
				return;
			}
			adapter.clear();
			adapter.addAll(rows);
		}
	}
}
