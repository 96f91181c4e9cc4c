/*
 * Shows the recent change history of a catalogue file stored on Google Drive, for premium users
 * only. onCreate shows a wait screen and creates a PremiumHelper; queryInventoryFinished then
 * offers registration or calls updateList. updateList lists the file's Drive revisions, keeps the
 * 11 newest and shows them as "Loading..". It then starts getRevisionDetails, which downloads the
 * current file and each revision, compares neighbouring versions by entity id, and writes an HTML
 * summary into each Revision's text, refreshing the list after each one. The revisions list is
 * shared by both tasks and kept across recreation. task holds whichever task is running so
 * onDestroy can cancel it.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.elnoren.catalogue.model.ChangedField;
import ca.elnoren.catalogue.model.Converters;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.FileHeader;
import ca.elnoren.catalogue.model.Revision;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.drive.Drive;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.RevisionList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RevisionActivity extends AppCompatActivity implements PremiumHelper.PremiumListener{

	/**
	 * Used only from getView, which runs on the main thread.
	 */
	private static final SimpleDateFormat showFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
	/**
	 * Sorted newest first and capped at 11 entries. getRevisionDetails fills in each entry's text
	 * in place, and onSaveInstanceState saves the list.
	 */
	private ArrayList<Revision> revisions;
	private RevisionsAdapter adapter = null;
	/**
	 * Each task clears this in its onPostExecute, so it is non-null only while a task is still
	 * running.
	 */
	private AsyncTask task = null;
	private static final String TAG = "RevisionActivity";

	class RevisionsAdapter extends ArrayAdapter<Revision> {
		public RevisionsAdapter(Context context, List<Revision> revisions) {
			super(context, 0, revisions);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Revision revision = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.revision_item, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.text1);
			TextView modifiedDate = (TextView) convertView.findViewById(R.id.text2);
			TextView modifiedBy = (TextView) convertView.findViewById(R.id.text3);
			// The text is HTML built by getRevisionDetails, or one of the plain placeholders.
			text.setText(Html.fromHtml(revision.text));
			modifiedDate.setText(showFormat.format(revision.modifiedDate));
			modifiedBy.setText(revision.modifiedBy);
			return convertView;
		}
	}

	PremiumHelper premiumHelper = null;

	/**
	 * The results are written straight into the shared Revision objects, and onProgressUpdate
	 * refreshes the adapter, so this must run only after updateList has set the adapter.
	 */
	private void getRevisionDetails(final String fileId) {
		Intent intent = getIntent();
		// The account arrives as a plain name here, while updateList turns the same extra into an
		// Account.
		final String account = intent.getStringExtra("account");
		intent.getStringExtra("driveId");
		ListView list = (ListView)findViewById(R.id.list);

		task = new AsyncTask<Void,Integer,List<Revision>>(){
			@Override
			protected List<Revision> doInBackground(Void... params) {
				try{
					List<String> SCOPES = new ArrayList<String>();
					SCOPES.add(Drive.SCOPE_FILE.toString());
					GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RevisionActivity.this, SCOPES);
					credential.setSelectedAccountName(account);
					com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Movie Catalog").build();

					ObjectMapper mapper = CatalogueApplication.mapper;
					Map<String, Entity> currentEntities = null;
					Revision current = null;
					List<Revision> all = new ArrayList<>();
					// latest stands for the file's current content. It goes first so the newest
					// stored revision has something to be compared with. It is not in the
					// adapter's list, so its own text is never shown.
					Revision latest = new Revision();
					File file = service.files().get(fileId).execute();
					latest.downloadUrl = file.getDownloadUrl();
					all.add(latest);
					all.addAll(revisions);

					// Goes from newest to oldest. Each pass compares this (older) version with the
					// one before it and writes the result onto that newer Revision.
					for(Revision revision : all){
						if(isCancelled()){
							break;
						}
						String url = revision.downloadUrl;
						Log.d(TAG,"Download Revision: " + url);
						com.google.api.client.http.HttpRequest request = service.getRequestFactory().buildGetRequest(new GenericUrl(url));
						// Error statuses do not throw, so the body is read whatever the status; a
						// body that cannot be parsed fails in the outer catch.
						request.setThrowExceptionOnExecuteError(false);
						request.setFollowRedirects(true);
						HttpResponse resp = request.execute();
						Log.d(TAG,"Status: " + resp.getStatusCode());
						InputStream stream = resp.getContent();

						BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						String line = reader.readLine();
						Map<String, Entity> newEntities = new HashMap<>();
						// The first line is a FileHeader. Each later non-empty line is one Entity
						// in JSON, stored by id, so a repeated id keeps the last one. A line that
						// fails to parse is skipped.
						if (line != null) {
							FileHeader header = mapper.readValue(line, new TypeReference<FileHeader>() {
							});
							while ((line = reader.readLine()) != null) {
								if (!line.isEmpty()) {
									try {
										Entity entity = mapper.readValue(line, new TypeReference<Entity>() {
										});
										if (entity != null)
											newEntities.put(entity.id,entity);
										else {
											Log.e(TAG,"NULL ENTITY");
										}
									} catch (JsonParseException e) {
										e.printStackTrace();
									} catch (JsonMappingException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Closes the body and releases the connection.
						resp.disconnect();

						// current is null only on the first pass, for latest, so no comparison is
						// made then.
						if(current != null) {
							// removed holds ids that exist in the older version but not the newer
							// one, so they count as deletions. added holds the reverse, and
							// existing holds ids found in both.
							Set<String> removed = new HashSet<>(newEntities.keySet());
							removed.removeAll(currentEntities.keySet());
							Set<String> added = new HashSet<>(currentEntities.keySet());
							added.removeAll(newEntities.keySet());
							Set<String> existing = new HashSet<>(currentEntities.keySet());
							existing.retainAll(newEntities.keySet());
							StringBuilder changes = new StringBuilder();
							// Up to 19 names are listed. At 20 or more, only a count is shown; for
							// example, 25 deletions give "Deleted 25 movies".
							if(removed.size() < 20) {
								for (String movie : removed) {
									Entity removedEntity = newEntities.get(movie);
									changes.append("Deleted <b>" + removedEntity.name + "</b><br/>");
								}
							}
							else{
								changes.append("Deleted " + removed.size() + " movies<br/>");
							}
							if(added.size() < 20) {
								for (String movie : added) {
									Entity newEntity = currentEntities.get(movie);
									changes.append("Added <b>" + newEntity.name + "</b><br/>");
								}
							}
							else{
								changes.append("Added " + added.size() + " movies<br/>");
							}

							int count = 0;
							boolean manyChanges = false;
							for (String ie : existing) {
								Entity before = newEntities.get(ie);
								Entity after = currentEntities.get(ie);

								// Equal fullHashCode values count as no change, and only the
								// entities that differ are broken down by field.
								if(after.fullHashCode() == before.fullHashCode()) {
									// No change
									continue;
								}

								// Only changed entities are counted. The 21st one sets manyChanges
								// and stops the loop, so at most 20 entities have their fields
								// listed before "...".
								if(++count > 20) {
									manyChanges = true;
									break;
								}
								List<ChangedField> changedFields = before.getChangedFields(after);
								for(ChangedField field : changedFields) {
									changes.append("<b>" + after.name + "</b> <i>" + field.field + "</i> <font color='#990000'>" + field.before + "</font> <font color='#006600'>" + field.after + "</font><br/>");
								}
							}
							if(manyChanges){
								changes.append("...<br/>");
							}
							if(changes.length() == 0)
								changes.append("No Changes");
							current.text = changes.toString();
						}
						// This revision becomes the newer side for the next, older pass.
						currentEntities = newEntities;
						current = revision;
						this.publishProgress(0);
					}
					// The last revision handled has nothing older to compare with. That is the
					// oldest of the 11, or the last one reached if the task was cancelled.
					if(current != null) {
						current.text = "Initial";
					}
				}
				catch(Exception e){
					e.printStackTrace();
					for(Revision revision : revisions) {
						revision.text = "Unknown Changes";
					}
				}
				// The result is not used; the work lives in the shared Revision objects.
				return null;
			}

			@Override
			protected void onPostExecute(List<Revision> revisions) {
				task = null;
				if(!isCancelled()) {
					adapter.notifyDataSetChanged();

				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Called once per downloaded revision, so summaries appear one at a time.
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	/**
	 * Lists the file's Drive revisions in the background. If any come back, it sets up the adapter
	 * and then starts getRevisionDetails.
	 */
	private void updateList(){

		Log.d(TAG, "updateList");
		Intent intent = getIntent();
		final Account account = Converters.accountFromString(intent.getStringExtra("account"));
		final String driveId = intent.getStringExtra("driveId");
		intent.getStringExtra("downloadUrl");
		final ListView list = (ListView)findViewById(R.id.list);
	
		task = new AsyncTask<Void,Void,List<com.google.api.services.drive.model.Revision>>(){
			@Override
			protected List<com.google.api.services.drive.model.Revision> doInBackground(Void... params) {
				try{
					List<String> SCOPES = new ArrayList<String>();
					SCOPES.add(Drive.SCOPE_FILE.toString());
					GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RevisionActivity.this, SCOPES);
					credential.setSelectedAccount(account);
					com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Movie Catalog").build();
					RevisionList revisionList = service.revisions().list(driveId).execute();
					
					return revisionList.getItems();
	            } catch (UserRecoverableAuthIOException e) {
	            	// Starts the account consent screen with request code 0 and then returns null,
	            	// so nothing is listed on this run.
	            	startActivityForResult(e.getIntent(), 0);
	            } catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<com.google.api.services.drive.model.Revision> revisionsList) {
				task = null;
				if(!isCancelled() && revisionsList != null) {

					// Each Drive revision becomes a Revision that shows "Loading.." until
					// getRevisionDetails fills in its text.
					revisions = new ArrayList<>(revisionsList.size());
					for (com.google.api.services.drive.model.Revision googleRevision : revisionsList) {
						Revision revision = new Revision();
						revision.modifiedBy = (googleRevision.getLastModifyingUser().getDisplayName());
						revision.downloadUrl = googleRevision.getDownloadUrl();
						revision.modifiedDate = new Date(googleRevision.getModifiedDate().getValue());
						revision.id = googleRevision.getId();
						revision.text = "Loading..";
						revisions.add(revision);
					}

					if (revisions != null) {
						// Sorts newest first and keeps 11. For example, 15 Drive revisions leave
						// the newest 11, and the oldest kept one is shown as "Initial".
						Collections.sort(revisions, new Comparator<Revision>() {
							@Override
							public int compare(Revision lhs, Revision rhs) {
								return rhs.modifiedDate.compareTo(lhs.modifiedDate);
							}
						});
						if (revisions.size() > 11) {
							revisions = new ArrayList<>(revisions.subList(0, 11));
						}
						for (Revision r : revisions) {
							Log.d(TAG, r.modifiedDate + " : " + r.modifiedBy);
						}

						adapter = new RevisionsAdapter(RevisionActivity.this, revisions);
						list.setAdapter(adapter);

						// Started only after the adapter is set, because its progress updates call
						// adapter.notifyDataSetChanged.
						getRevisionDetails(driveId);

					}
				}
			}
		}.execute();
	
	}

	@Override
	public void OnIabPurchaseFinished(boolean success) {
		Log.d(TAG,"OnIabPurchaseFinished: " + success);
		setWaitScreen(false);
		if(success){
			updateList();	
		}
	}
	@Override
	public void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getDialogContext());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	public Context getDialogContext() {
		return new ContextThemeWrapper(this, R.style.DialogTheme);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		// Pass on the activity result to the helper for handling
		if (premiumHelper != null) {

			if (!premiumHelper.handleActivityResult(requestCode, resultCode, intent)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, intent);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}

	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null && savedInstanceState.containsKey("revisions"))
			revisions = (ArrayList)savedInstanceState.getSerializable("revisions");

		setContentView(R.layout.activity_revision);

		setTitle("Revisions");

		setWaitScreen(true);

		premiumHelper = new PremiumHelper(this, this);

		// Obtain the FirebaseAnalytics instance.
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		firebaseAnalytics.logEvent(TAG,bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		if (premiumHelper != null)
			premiumHelper.dispose();

		// cancel(false) does not interrupt the running task; getRevisionDetails notices it through
		// isCancelled at its next revision.
		if(task != null)
			task.cancel(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Null if no revision list has been loaded yet.
		outState.putSerializable("revisions", revisions);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void queryInventoryFinished() {
		setWaitScreen(false);
		if(!premiumHelper.isPremium()){
			premiumHelper.showRegisterDialog("Revision");
		}
		else{
			updateList();
		}
	}
	void setWaitScreen(boolean set) {
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	@Override
	public void startPurchase() {
		setWaitScreen(true);
	}

}
