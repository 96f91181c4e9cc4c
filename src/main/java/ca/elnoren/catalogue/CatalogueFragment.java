/*
 * Hosts the catalogue screen: a list child fragment plus either a details pager or a
 * multiple-selection view, shown side by side when the layout has a details frame, or stacked on
 * the child back stack when it does not. The entity list and current file come from the activity's
 * ListViewModel, and every change is fanned out to whole-list and per-id listeners. Adding by
 * barcode runs scanner result, then BarcodeAsync lookup, then AddFromBarcode, which either starts
 * GatherInfoAndAddEntity or opens AddMovieActivity, whose result returns through onActivityResult
 * into addEntities. Each add, delete or edit is stored as a FileRevision row, and then a manual,
 * expedited sync is requested for the sync account and provider authority.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.elnoren.catalogue.model.AppDatabase;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.EntityUpdates;
import ca.elnoren.catalogue.model.FileRevision;
import ca.elnoren.catalogue.model.Format;
import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.model.MovieDBFile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.omertron.themoviedbapi.model.Genre;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CatalogueFragment extends Fragment implements TitleListener, ChangeListener {
	/**
	 * Request codes that tell add and edit results apart in onActivityResult; scanner results are
	 * checked before either of them.
	 */
	public final static int ADD_MOVIE_RESULT = 11;
	public final static int UPDATE_MOVIE_RESULT = 12;
    /**
     * Authority handed to ContentResolver.requestSync by InsertTask and SyncIfRevisions.
     */
    public final static String CONTENT_PROVIDER = "ca.elnoren.catalogue.provider";
    /**
     * Account type and name used by CreateSyncAccount; together they identify the account that
     * syncs are requested for.
     */
    public final static String ACCOUNT_TYPE = "ca.elnoren.catalogue";
    public final static String ACCOUNT = "Movie Catalog";

    /**
     * Mirrors the current file's isEditable flag, false when there is no file; setEditability
     * pushes it to the children, and it survives recreation through the saved state.
     */
    private boolean isEditable = true;

    /**
     * Entity list shared by every listener; it stays null until the ViewModel first emits or an
     * add creates it, is replaced whole by the observer and is changed in place by the add, delete
     * and update methods.
     */
    private List<Entity> entities = null;
	private String selectedId = null;
	/**
	 * LinkedHashSet drops duplicate registrations and notifies listeners in the order they
	 * registered.
	 */
	private Set<EntitiesChanged> listeners = new LinkedHashSet<EntitiesChanged>();
	/**
	 * Per-entity listeners keyed by entity id; a key is removed once its set becomes empty.
	 */
	private Map<String, Set<EntityChanged>> entityListeners = new HashMap<String, Set<EntityChanged>>();
	/**
	 * Only the most recent barcode lookup; saveBarcode and onCancelBarcode cancel it and clear the
	 * reference.
	 */
	private BarcodeAsync     barcodeAsync = null;
	private GatherInfoAndAddEntity gatherAndAdd = null;
	/**
	 * When true, every successful ADD_MOVIE_RESULT starts another scan; it is also passed on to
	 * GatherInfoAndAddEntity.
	 */
	private boolean          bulkScanning = false;
	private  boolean isLoading = false;
	
	/**
	 * Latest file from the ViewModel; setTitle reads its title and writeDriveFile reads its
	 * account.
	 */
	private MovieDBFile file;
    /**
     * Adds an account with no password or user data and returns the same Account object whether or
     * not addAccountExplicitly succeeded, so callers always have an account to pass to
     * requestSync.
     */
    public static Account CreateSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(
                ACCOUNT, ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);
        /*
         * Add the account and account type, no password or user data
         * If successful, return the Account object, otherwise report an error.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {

            Log.d(TAG, "Create dummy account");
            return newAccount;
        } else {
            Log.d(TAG, "Failed to create dummy account");
            return newAccount;
        }
    }
    private Account dummy_account;

	/**
	 * Set to false in onCreate and to true in onDestroy.
	 */
	private boolean          destroyed = false;
    private File cacheDir;

    public static CatalogueFragment newInstance() {

        CatalogueFragment f = new CatalogueFragment();
        return f;
    }
    /**
     * Drive id string of the current file, taken from file.id; it tags each FileRevision and is
     * decoded with DriveId.decodeFromString in onDestroy.
     */
    private String id;
	/**
	 * Parses the Entity JSON strings that AddMovieActivity returns.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
		
	private static final String TAG = "CatalogueFragment";

		
	/**
	 * Bundle keys used by saveBarcode and restoreBarcode for an interrupted lookup and an
	 * interrupted gather step.
	 */
	private static final String STATE_BARCODE = "catalogue.barcode";
	private static final String STATE_BARCODE_IN_PROGRESS = "catalogue.barcode.inprogress";
	private static final String STATE_GATHER_ADD = "catalogue.gather_and_add";

	
	/**
	 * Shows a progress dialog on the UI thread, runs the lookup in the background and passes the
	 * result to AddFromBarcode; barcode is public so saveBarcode can read which code was in
	 * flight.
	 */
	private class BarcodeAsync extends AsyncTask<String, Integer, JSONObject> {
		private ProgressDialog dialog;
		public String barcode;
		
		public BarcodeAsync() {			
		}
		
		/**
		 * The dismiss sits in a try because destroy can run twice, once from a cancel and once
		 * from onPostExecute, and the second call finds the dialog already null.
		 */
		public void destroy() {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}

		// Looks the barcode up on the lookup server; returns null on any failure
		private JSONObject getResultFromBarcode(String barcode) {
			BufferedReader reader = null;
			URLConnection connection = null;
			try {
				// The scanned code is appended to the path as it is.
				URL url = new URL("http://lookup-service.example/lookupBarcode/" + barcode);
				connection = url.openConnection();
				if (connection instanceof HttpURLConnection) {
					Log.d("RESPONSE CODE", Integer.toString(((HttpURLConnection) connection).getResponseCode()));
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Only the first line of the response is read, and it must hold the whole JSON
				// object; a parse error lands in the catch and gives null.
				String line = reader.readLine();
				JSONObject result = new JSONObject(line);
				Log.d("RESPONSE FROM SERVER", result.toString());
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The finally block closes the reader and disconnects on success and on failure
				// alike.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.w("BARCODE", "Could not close connection.");
					}
				}
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		}
		
		@Override
        protected void onPreExecute() {
              // The dialog is indeterminate and cannot be cancelled by the user; it is created on
              // the UI thread before doInBackground starts.
              dialog = ProgressDialog.show(new ContextThemeWrapper(getActivity(), R.style.DialogTheme), "", "Searching..", true, false);
        }
        
        protected JSONObject doInBackground(String... params) {
        	// Stored again here so the field holds the code even when the task was started without
        	// setting it first.
        	barcode = params[0];
        	return getResultFromBarcode(barcode);
        }

		/**
		 * Dismisses the dialog before handing off; a null result makes AddFromBarcode open the add
		 * screen with an empty query.
		 */
		protected void onPostExecute(JSONObject result) {
			this.destroy();
			if (this.isCancelled()) {
				barcode = null;
			} else {
				AddFromBarcode(barcode, result);
				barcode = null;
			}
		}		
	}
	
	/**
	 * Only a RUNNING lookup is cancelled and cleared; a pending one is left alone. The gather step
	 * is destroyed, but its reference is kept.
	 */
	private void onCancelBarcode() {
		if (barcodeAsync != null && barcodeAsync.getStatus() ==  AsyncTask.Status.RUNNING) {
			barcodeAsync.cancel(true);
			barcodeAsync.destroy();
			barcodeAsync = null;
		}
		
		if (gatherAndAdd != null) {
			gatherAndAdd.destroy();
		}
	}
	
	/**
	 * The lookup that saveBarcode cancelled is started again from scratch with the saved barcode.
	 * bulkScanning must already be restored from the same bundle, which onActivityCreated does
	 * before calling this.
	 */
	private void restoreBarcode(Bundle state) {
		Log.d("CATALOGUE", "RESTORE STATE");
		if (state.getBoolean(STATE_BARCODE_IN_PROGRESS)) {
			String barcode = state.getString(STATE_BARCODE);
			barcodeAsync = new BarcodeAsync();
			barcodeAsync.barcode = barcode;
			barcodeAsync.execute(barcode);
		}
		
		if (state.getBoolean(STATE_GATHER_ADD)) {
			gatherAndAdd = new GatherInfoAndAddEntity(this, getActivity(), bulkScanning);
			gatherAndAdd.startFromBundle(state);
		}
	}
	
	/**
	 * Any lookup not yet finished, whether pending or running, is cancelled and its barcode
	 * recorded so restoreBarcode can repeat it; the gather step saves its own state through
	 * saveToBundle.
	 */
	private void saveBarcode(Bundle state) {
		Log.d("CATALOGUE", "SAVING STATE");
		String barcode = null;
		if (barcodeAsync != null && barcodeAsync.getStatus() != AsyncTask.Status.FINISHED) {
			barcode = barcodeAsync.barcode;
			barcodeAsync.cancel(true);
			barcodeAsync.destroy();
			barcodeAsync = null;
		}
		if (barcode != null) {
			state.putBoolean(STATE_BARCODE_IN_PROGRESS, true);
			state.putString(STATE_BARCODE, barcode);
		}
		
		if (gatherAndAdd != null) {
			state.putBoolean(STATE_GATHER_ADD, true);
			gatherAndAdd.saveToBundle(state);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedState);

		dummy_account = CreateSyncAccount(getActivity());
		
		if (savedState != null) {
			Log.d(TAG, "OnActivityCreated restore");
			bulkScanning = savedState.getBoolean("bulkScanning");
			selectedId = savedState.getString("selectedId");
            isEditable = savedState.getBoolean("isEditable");
			restoreBarcode(savedState);
		}

		cacheDir = getContext().getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		Fragment list = getChildFragmentManager().findFragmentByTag("list");
		if (list == null) {
			// The "list" tag lets the child survive recreation, so a new list is built only when
			// none exists.
			list = MovieListFragment.newView();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				TransitionInflater transitionInflater = TransitionInflater.from(this.getActivity());
				list.setSharedElementEnterTransition(transitionInflater.inflateTransition(android.R.transition.move));
				list.setSharedElementReturnTransition(transitionInflater.inflateTransition(android.R.transition.move));

				list.setEnterTransition(transitionInflater.inflateTransition(android.R.transition.fade));
				list.setReturnTransition(transitionInflater.inflateTransition(android.R.transition.fade));
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.list_frame, list, "list");
			transaction.commit();
		}

		// In single-pane mode, updateChildren always puts details on the back stack, so a details
		// or multiple child with an empty back stack can only come from a dual-pane details frame
		// that this layout lacks, and it is removed.
		if (getView().findViewById(R.id.details_frame) == null) {
			Fragment details = getChildFragmentManager().findFragmentByTag("details");
			if (details != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.remove(details);
				// this removes it
				transaction.commit();
			}
			Fragment showMultiple = getChildFragmentManager().findFragmentByTag("multiple");
			if (showMultiple != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.remove(showMultiple);
				// this removes it
				transaction.commit();
			}

		} else if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
		}
		
		// The back arrow depends on back stack depth, so the title is recomputed on every back
		// stack change.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setTitle();
			}

		});
		this.setTitle();
		// After recreation with the list present and something stacked on it, one more entry is
		// popped, returning toward the list.
		if (savedState != null && getChildFragmentManager().findFragmentByTag("list") != null && getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult");
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			String barcode = result.getContents();
			if (barcode != null && !barcode.isEmpty()) {
				barcodeAsync = new BarcodeAsync();
				barcodeAsync.barcode = barcode;
				barcodeAsync.execute(barcode);
				Log.w("SCAN", barcode);
			}
		} else {
            if (requestCode == ADD_MOVIE_RESULT) {
				Log.d("ACTIVITY", "ADD_MOVIE_RESULT: " + resultCode + " : " + (bulkScanning ? "true" : "false"));
				if (resultCode == Activity.RESULT_OK) {
					
					// Each string is one Entity as JSON; strings that fail to parse are skipped,
					// so addEntities gets only the parsed ones and is called only when there is at
					// least one.
					if (intent != null && intent.hasExtra("results")) {
						String []resultMovies = intent.getStringArrayExtra("results");
						List<Entity> entities = new ArrayList<Entity>();
						for (String resultMovie : resultMovies) {
							try {
								entities.add(mapper.readValue(resultMovie, new TypeReference<Entity>() {}));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (entities.size() > 0) {
							addEntities(entities);
						}
						
						// A single manually entered entity opens EditActivity so its details can
						// be filled in, and the edit returns as UPDATE_MOVIE_RESULT.
						if (entities.size() == 1 && entities.get(0).isManual()) {
							Intent badIntent = new Intent(getActivity(), EditActivity.class);
							badIntent.putExtra("entity", entities.get(0));
							startActivityForResult(badIntent, UPDATE_MOVIE_RESULT);
						}
					}
					Log.d(TAG, "Bulk Scanning: " + (bulkScanning ? "yes" : "no"));
					// In bulk mode each accepted add reopens the scanner, so scanning repeats
					// until the user cancels a scan or an add.
					if (bulkScanning) {
						startBarcodeScan();
					}
				}
			
			} else if (requestCode == UPDATE_MOVIE_RESULT) {
				if (resultCode == Activity.RESULT_OK) {
					if (intent != null && intent.hasExtra("entity")) {
						Entity entity = (Entity) intent.getSerializableExtra("entity");
                        // Only name, releaseDate, format, genres and summary are taken from the
                        // edited entity. The in-memory copy is updated and its listeners notified
                        // first, then updateEntities applies the same five fields again and
                        // records the revision.
                        Set<String> ids = new HashSet<>();
                        ids.add(entity.id);
                        JsonNode node =  CatalogueApplication.mapper.convertValue(entity, JsonNode.class);

                        Map<String, JsonNode> updates = new HashMap<>();
                        updates.put("name", node.get("name"));
                        updates.put("releaseDate", node.get("releaseDate"));
                        updates.put("format", node.get("format"));
                        updates.put("genres", node.get("genres"));
                        updates.put("summary", node.get("summary"));

                        for (Entity e : entities) {
                            if (e.id.equals(entity.id)) {
                                e.name = entity.name;
                                e.releaseDate = entity.releaseDate;
                                e.format = entity.format;
                                e.genres = entity.genres;
                                e.summary = entity.summary;
                                notifyListeners(e);
                                break;
                            }
                        }

                        updateEntities(ids, updates);
					}
				}
			} else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onChange(ChangeEvent event) {
		Log.d(TAG, "File changed");
		if (event.hasBeenDeleted()) {				
			((CatalogueActivity) getActivity()).fileDeleted();
		}
		if (event.hasContentChanged()) {
			Log.d(TAG, "Content has changed");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
				}
			}, 3000);
		} else if (event.hasMetadataChanged()) {
			Log.d(TAG, "Metadata has changed");
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ListViewModel model = ViewModelProviders.of(getActivity()).get(ListViewModel.class);
        model.getListData().observe(this,  entities -> {
            // A single entity named "Loading" is a placeholder: the progress bar is shown and
            // listeners get an empty list instead. The view lookup can fail before onCreateView,
            // so it is caught.
            if (entities.size() == 1 && entities.get(0).name.equals("Loading")) {
                try {
                    CatalogueFragment.this.getView().findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                entities = new ArrayList<>();
            } else {
                try {
                    CatalogueFragment.this.getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Entities changed");
            this.entities = entities;

            notifyListeners(null);

            MovieListFragment frag = (MovieListFragment)getChildFragmentManager().findFragmentByTag("list");
            if (frag != null) {
                frag.refreshed();
            }
        });

        // A null file clears the id and makes the screen read-only; otherwise id, title and
        // editability follow the file.
        model.getFile().observe(this,  file -> {
            Log.d(TAG, "File Changed");
            this.file = file;
            id = (this.file != null) ? this.file.id : null;

            this.setTitle();

            isEditable = (this.file != null) ? this.file.isEditable : false;
            setEditability();
        });

        destroyed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.catalogue_fragment, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		onCancelBarcode();
		destroyed = true;
        Activity activity = getActivity();
        if (activity instanceof  GoogleApiClientActivity) {
            GoogleApiClient client = ((GoogleApiClientActivity) activity).getGoogleApiClient();
            if (id != null && client != null && client.isConnected()) {
                DriveFile file = DriveId.decodeFromString(id).asDriveFile();
                Log.d(TAG, "Removing listener");
                file.removeChangeListener(client, this);
            }
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putBoolean("bulkScanning", bulkScanning);
		outState.putString("selectedId",  selectedId);
		outState.putBoolean("isEditable", isEditable);
        saveBarcode(outState);
    }

	/**
	 * Keeps the application context so the task holds no activity. It inserts the revision in the
	 * background, then asks for a manual, expedited sync on the UI thread once the row is stored.
	 */
	static class InsertTask extends AsyncTask<FileRevision, Void, Void> {
        Context context;
        Account account;
        public InsertTask(Context context, Account account) {
            this.context = context.getApplicationContext();
            this.account = account;
        }
        @Override
        protected Void doInBackground(FileRevision... params) {
            AppDatabase db = AppDatabase.getAppDatabase(context);
            db.fileRevisionDao().insertOne(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            /*
             * Request the sync for the default account, authority, and
             * manual sync settings
             */
            ContentResolver.requestSync(account, CONTENT_PROVIDER, settingsBundle);
        }
    }

    /**
     * Requests the same manual, expedited sync, but only when the database holds at least one
     * revision for the given file id.
     */
    static class SyncIfRevisions extends AsyncTask<Void, Void, Boolean> {
        Context context;
        String fileId;
        Account account;
        public SyncIfRevisions(Account account, Context context, String fileId) {
            this.account = account;
            this.context = context;
            this.fileId = fileId;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            AppDatabase db = AppDatabase.getAppDatabase(context);
            return db.fileRevisionDao().loadByFile(fileId).size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean v) {
            if (v) {
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(
                        ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(
                        ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                /*
                 * Request the sync for the default account, authority, and
                 * manual sync settings
                 */
                ContentResolver.requestSync(account, CONTENT_PROVIDER, settingsBundle);
            }
        }
    }

    /**
     * Nothing is written to Drive here: one FileRevision is recorded, with whichever of add,
     * delete or updates the caller passes (the others null), tagged with the current file id and
     * account, so file must be non-null.
     */
    private void writeDriveFile(List<Entity> add, List<String> delete, EntityUpdates updates) {
        Log.d(TAG, "writeDriveFile");

        FileRevision rev = new FileRevision();
        rev.setAdded(add);
        rev.setChanged(updates);
        rev.setDeleted(delete);
        rev.setFileId(getDriveId());
        rev.setAccount(file.account);

        InsertTask t = new InsertTask(getContext(), dummy_account);
        t.execute(rev);
    }
	
	/**
	 * Chooses one of three outcomes. A tmdbid or tvdbid starts GatherInfoAndAddEntity. A title
	 * alone opens AddMovieActivity searching that title. A null result opens it with an empty
	 * query. JSON with none of these keys does nothing.
	 */
	public void AddFromBarcode(String barcode, JSONObject json) {
		try {
			if (json != null) {
				if (json.has("tmdbid") || json.has("tvdbid")) {

                    String formatName = null;
                    if (json.has("format")) {
                        String format = json.getString("format");
                        try {
                            // An unknown format makes valueOf throw, leaving formatName null;
                            // non-numeric tmdbid or season values stay 0. Example:
                            // {"tvdbid":"x","season":"2"} gives tmdbid 0, tvdbid "x", season 2.
                            formatName = Format.valueOf(format).name();
                        } catch (Exception e) {

                        }
                    }

                    int tmdbid = 0;
                    if (json.has("tmdbid")) {
						try {
                            tmdbid = Integer.parseInt(json.getString("tmdbid"));
                        } catch (Exception e) {

                        }
                    }

                    String tvdbid = null;
                    if (json.has("tvdbid")) {
                        tvdbid = json.getString("tvdbid");
                    }

                    int season = 0;
                    if (json.has("season")) {
                        try {
                            season = Integer.parseInt(json.getString("season"));
                        } catch (Exception e) {

                        }
                    }

					gatherAndAdd = new GatherInfoAndAddEntity(this, getActivity(), bulkScanning);
					gatherAndAdd.start(barcode, tmdbid, tvdbid, formatName, season, null);
				} else if (json.has("title")) {
					String title = json.getString("title");
					Intent intent = new Intent(getActivity(), AddMovieActivity.class);
					intent.putExtra("query", title);
					intent.putExtra("barcode", barcode);
					startActivityForResult(intent, ADD_MOVIE_RESULT);
				}
			} else {
				Intent intent = new Intent(getActivity(), AddMovieActivity.class);
				intent.putExtra("query", "");
				intent.putExtra("barcode",  barcode);
				startActivityForResult(intent, ADD_MOVIE_RESULT);
			}
		} catch(Exception e) {

		}
	}
	
	/**
	 * Requires a non-empty list, since the first added entity is selected; that selection is not
	 * forced, so in single-pane mode no details view is pushed.
	 */
	public void addEntities(List<Entity> add) {	
		if (entities == null) {
			entities = new ArrayList<Entity>();
		}
		entities.addAll(add);

		writeDriveFile(add, null, null);
		notifyListeners(null);
		selectedChanged(add.get(0).id, null, false);
	}
	
	/**
	 * Unlike addEntities, only this entity's per-id listeners are notified, along with every
	 * whole-list listener.
	 */
	public void addEntity(Entity entity) {
		if (entities == null) {
			entities = new ArrayList<Entity>();
		}
		entities.add(entity);

        List<Entity> list = new ArrayList<>();
        list.add(entity);
        writeDriveFile(list, null, null);
		notifyListeners(entity);
		selectedChanged(entity.id, null, false);
	}

	/**
	 * The revision is recorded before local removal. Removal matches through Entity.equals on a
	 * probe that holds only the id, and one back stack entry is popped so single-pane mode leaves
	 * the details of deleted items.
	 */
	public void deleteEntities(List<String> toDelete) {
        writeDriveFile(null, toDelete, null);

		for (String id : toDelete) {
			Entity e = new Entity();
			e.id = id;
			entities.remove(e);
		}		
		notifyListeners(null);	
		if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
			this.getChildFragmentManager().popBackStack();
		}
	}
	
	public void deregisterEntityListener(EntitiesChanged listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Empty sets are dropped so notifyListeners does not scan the list for ids nobody watches.
	 */
	public void deregisterEntityListener(EntityChanged listener, String id) {
		if (entityListeners.containsKey(id)) {
			entityListeners.get(id).remove(listener);
			if (entityListeners.get(id).size() == 0) {
				entityListeners.remove(id);
			}
		}
	}

    /**
     * Genres are deduplicated by name through a HashSet, so the order of the result is
     * unspecified.
     */
    public List<String> getAllGenres() {
        Set<String> genreSet = new HashSet<String>();

        for (Entity entity : entities) {
            if (entity.genres != null) {
                for (Genre genre : entity.genres) {
                    genreSet.add(genre.getName());
                }
            }
        }

        return new ArrayList<String>(genreSet);
    }
	
    /**
     * The set is seeded with an empty string, so the result is never empty; the other entries are
     * the distinct non-null locations in unspecified order.
     */
    public List<String> getAllLocations() {
        Set<String> locations = new HashSet<String>();
		locations.add("");

        for (Entity entity: entities) {
			if (entity.location != null) {
				locations.add(entity.location);
			}
		}
			
        List<String> locs = new ArrayList<String>(locations);		
		
        return locs;
    }

	public String getDriveId() {
		return id;
	}
	
	/**
	 * Linear scan by id; returns null when the id is absent or the list has not loaded.
	 */
	public Entity getEntity(String id) {
		Entity e = null;
		if (entities != null) {
            for (Entity entity : entities) {
                if (entity.id.equals(id)) {
                    e = entity;
                    break;
                }
            }
		}

		return e;
	}

	/**
	 * Decided by whether the inflated layout has a details frame, so the view must already exist.
	 */
	public boolean isDualPane() {
		return getView().findViewById(R.id.details_frame) != null;
	}

    public boolean isEditable() {
        return isEditable;
    }

	/**
	 * The activity's file count is -1 while the list is not loaded.
	 */
	private void notifyListeners(Entity entity) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof CatalogueActivity) {
			((CatalogueActivity) activity).setFileCount(getDriveId(), entities != null ? entities.size() : -1);
		}
		
		for (EntitiesChanged listener : listeners) {
			listener.entitiesChanged(entities);
		}
		
		// With no entity given, each watched id that is still in the list gets its current entity,
		// and ids no longer present get no call; with an entity given, only that id's listeners
		// are called.
		if (entity == null) {
			for (String key : entityListeners.keySet()) {
				Set<EntityChanged> listeners = entityListeners.get(key);
				Entity found = null;
                for (Entity e : entities) {
                    if (e.id.equals(key)) {
                        found = e;
                        break;
                    }
                }
				if (found != null) {
					for (EntityChanged listener : listeners) {
						listener.entityChanged(found);
					}
				}
			}
		} else {
			if (entityListeners.get(entity.id) != null) {
				Log.d(TAG, "notify listeners: " + entity.id);
				for (EntityChanged listener : entityListeners.get(entity.id)) {
					Log.d(TAG, "notify listener: " + entity.id);
					listener.entityChanged(entity);
				}
			}
		}
	}

	/**
	 * Posting the file's current value again makes the file observer re-run title and editability.
	 * A sync is requested only if revisions are pending, and a local FILES_CHANGED_ACTION
	 * broadcast is sent.
	 */
	public void refresh() {
		Log.d(TAG, "refresh");
        ListViewModel model = ViewModelProviders.of(getActivity()).get(ListViewModel.class);
        model.getFile().postValue(model.getFile().getValue());

        if (model.getFile().getValue() != null)
            new SyncIfRevisions(dummy_account,  getActivity().getApplicationContext(), model.getFile().getValue().id).execute();

        Intent intent = new Intent();
        intent.setAction(CatalogueActivity.FILES_CHANGED_ACTION);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	/**
	 * The new listener is called at once with the current list, which may still be null.
	 */
	public void registerEntityListener(EntitiesChanged listener) {
		listeners.add(listener);
		listener.entitiesChanged(entities);
	}
	
	/**
	 * Calls the listener at once if the id is already in the list, so the list must be loaded
	 * before registering.
	 */
	public void registerEntityListener(EntityChanged listener, String id) {
		Log.d(TAG, "register listener: " + id);
		if (!entityListeners.containsKey(id)) {
			entityListeners.put(id, new HashSet<EntityChanged>());
		}
		entityListeners.get(id).add(listener);
		for (Entity e : entities) {
			if (e.id.equals(id)) {
				listener.entityChanged(e);
				break;
			}
		}
	}
	
	/**
	 * The view, when given, becomes the shared element for the transition into details; force
	 * decides whether single-pane mode pushes details.
	 */
	public void selectedChanged(String id, View view, boolean force) {
		Log.d(TAG, "selectedChanged");
		selectedId = id;
		updateChildren(view, force);
		
		MovieListFragment frag = (MovieListFragment)getChildFragmentManager().findFragmentByTag("list");
		if (frag != null) {
			frag.setSelected(id);
		}
	}

	/**
	 * Passes the list's new id order to the details pager, if one is showing.
	 */
	public void setListChanged(String []ids) {
		Log.d(TAG, "setListChanged");
		Fragment frag = getChildFragmentManager().findFragmentByTag("details");
		if (frag != null) {
			ShowPagerFragment pager = (ShowPagerFragment) frag;
			pager.listChanged(ids);
		}
	}
	
	/**
	 * The back arrow shows only in single-pane mode with something stacked: one stacked details
	 * entry gives true, while dual-pane mode always gives false.
	 */
	public void setTitle() {
		Log.d(TAG, "Backstack entries: " + (getChildFragmentManager().getBackStackEntryCount()));
		String title = (file != null) ? file.title : "";

		boolean showBack = getChildFragmentManager().getBackStackEntryCount() > 0 && !isDualPane();
		CatalogueActivity activity = (CatalogueActivity) getActivity();
		if (activity != null) {
			activity.setTitle(title, showBack);
		}
	}

	/**
	 * Reaches two levels, the direct children and their own children such as the pager's pages,
	 * because only fragments implementing EditabilityListener are told.
	 */
	private void setEditability() {
		Log.d(TAG, "setEditable");
		if (this.getChildFragmentManager() != null && this.getChildFragmentManager().getFragments() != null) {
			for (Fragment fragment : this.getChildFragmentManager().getFragments()) {
				if (fragment instanceof EditabilityListener) {
					((EditabilityListener) fragment).setEditable(isEditable);
				}
				for (Fragment child : fragment.getChildFragmentManager().getFragments()) // pages of the details pager
					if (child instanceof EditabilityListener) ((EditabilityListener) child).setEditable(isEditable);
			}
		}
	}

    /**
     * Offers three entry points, each of which dismisses the dialog: a title search submitted from
     * the keyboard, a single scan and a bulk scan. A search also logs a "search" analytics event
     * with the term.
     */
    public void showAddDialog() {
        final CatalogueFragment fragment = this;
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.add_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.DialogTheme)).setTitle("Add Movie")
                .setView(view)
                .setCancelable(true).show();
        dialog.setCanceledOnTouchOutside(false);
        final EditText mEditText = (EditText) view.findViewById(R.id.editTextTitle);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dialog.dismiss();

                // TODO Add bulk scan flag
                bulkScanning = false;
                Intent intent = new Intent(fragment.getActivity(), AddMovieActivity.class);
                intent.putExtra("query", mEditText.getText().toString());

                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), mEditText,  "title");
                startActivityForResult(intent, ADD_MOVIE_RESULT);
                Bundle params = new Bundle();
                params.putString("search_term", mEditText.getText().toString());
                FirebaseAnalytics.getInstance(CatalogueFragment.this.getActivity()).logEvent("search", params);
                return true;
            }
        });
        ImageButton button = (ImageButton) view.findViewById(R.id.barcodeButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bulkScanning = false;
                startBarcodeScan();
                dialog.dismiss();
            }
        });
        ImageButton button2 = (ImageButton) view.findViewById(R.id.multiBarcodeButton);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bulkScanning = true;
                startBarcodeScan();
                dialog.dismiss();
            }
        });
    }

	/**
	 * Restricts scanning to UPC_A and EAN_13 codes; the result comes back through
	 * onActivityResult.
	 */
	private void startBarcodeScan() {
		IntentIntegrator scanIntegrator = new IntentIntegrator(this.getActivity());
		Collection<String> formats = Collections.unmodifiableCollection(Arrays.asList("UPC_A", "EAN_13"));
		scanIntegrator.initiateScan(formats);
	}
	
	/**
	 * Copies the ids in set iteration order. In single-pane mode the view is pushed on the back
	 * stack only when forced; in dual-pane mode it goes into the details frame without a back
	 * stack entry.
	 */
	public void showEntities(Set<String> entities, boolean force) {
		Log.d(TAG, "Entities selected size: " + entities.size());
		String []entityIds = new String[entities.size()];
		int index = 0;
		for (String id : entities) {
			entityIds[index] = id;
			index++;
		}
		Fragment frag = ShowMultipleFragment.newInstance(entityIds);
		
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		if (!isDualPane()) {
			if (force) {
				transaction.add(R.id.list_frame, frag, "multiple");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else {
			transaction.add(R.id.details_frame, frag, "multiple");
			transaction.commit();
		}
	}

	@Override
	public void titleChanged(String title) {
		Log.d(TAG, "titleChanged: " + title);
		CatalogueActivity activity = (CatalogueActivity) getActivity();
		if (activity != null && title != null) {
			activity.setTitle(title, true);
		}
	}
	
	/**
	 * Builds one EntityUpdates for all ids, so several entities edited together become a single
	 * revision.
	 */
	public void updateEntities(Set<String> ids, Map<String, JsonNode> updates) {
		EntityUpdates changes = new EntityUpdates(ids, updates);
		// The loaded entities take the change at once, also when several are edited together.
		changes.apply(entities);
        writeDriveFile(null, null, changes);
	}
	
	/**
	 * An existing details pager is just moved to the new selection. Otherwise a pager is built
	 * over the list's current ids starting at selectedId; in single-pane mode without force it
	 * returns before committing, so nothing is shown.
	 */
	private void updateChildren(View view, boolean force) {
		Fragment details = getChildFragmentManager().findFragmentByTag("details");
		if (details == null) {	
			if (selectedId != null) {
				MovieListFragment list = (MovieListFragment)getChildFragmentManager().findFragmentByTag("list");
				if (list != null) {
					String []ids = list.getList();
					if (ids != null) {
						details = ShowPagerFragment.newInstance(ids, selectedId);
						((ShowPagerFragment) details).setTitleListener(this);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							TransitionInflater transitionInflater = TransitionInflater.from(this.getActivity());
							details.setSharedElementEnterTransition(transitionInflater.inflateTransition(android.R.transition.move));
							details.setSharedElementReturnTransition(transitionInflater.inflateTransition(android.R.transition.move));

							details.setEnterTransition(transitionInflater.inflateTransition(android.R.transition.slide_bottom));
							details.setReturnTransition(transitionInflater.inflateTransition(android.R.transition.slide_bottom));
						}
						
						FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
						if (!isDualPane()) {
							if (force) {							
								transaction.add(R.id.list_frame, details, "details");
								transaction.addToBackStack(null);
								if (view != null) {
									transaction.addSharedElement(view, selectedId);
								}
							} else {
								return;
							}
						} else {
							transaction.add(R.id.details_frame, details, "details");
						}
						transaction.commit();
					}
				}
			}
		} else {
			ShowPagerFragment pager = (ShowPagerFragment) details;
			pager.selectedChanged(selectedId);
		}
	}
}
