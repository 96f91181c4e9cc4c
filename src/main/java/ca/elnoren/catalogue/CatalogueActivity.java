/*
 * Hosts a movie catalogue browser backed by Google Drive: it signs the user in, lists their
 * catalogue files in a navigation drawer, and shows the chosen file in a CatalogueFragment tagged
 * "catalogue". State flows through a ListViewModel whose account, current file and file list are
 * observed in onCreate. A sign-in result posts the account, the list observer opens the first file
 * when none is in use, and openDB posts the chosen file back. Creating, picking or trashing a file
 * clears the current file and sends a local FILES_CHANGED_ACTION broadcast. The "config"
 * preferences hold the current file id and a launch counter that can start a premium prompt.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.elnoren.catalogue.adapters.CatalogueAdapter;
import ca.elnoren.catalogue.model.Converters;
import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.model.MovieDBFile;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own lifecycle owner through lifecycleRegistry, as the PremiumHelper listener, and as
 * the connection-failure listener of the auto-managed GoogleApiClient.
 */
public class CatalogueActivity extends AppCompatActivity
		implements LifecycleRegistryOwner, PremiumHelper.PremiumListener, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "Catalogue";
	public static final String FILES_CHANGED_ACTION = "files.changed";
	/**
	 * Returned by getLifecycle; the LiveData observers registered in onCreate are bound to this
	 * lifecycle.
	 */
	LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

	private final ObjectMapper mapper = CatalogueApplication.mapper;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Request code for the sign-in picker; onActivityResult matches it only after the scan,
	 * resolution, file and premium checks.
	 */
	private static final int RC_AUTHORIZE_DRIVE = 15;

	private Spinner accountsSpinner;
	private Handler handler;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private CatalogueAdapter dbsAdapter;
	/**
	 * True while the view model holds an open file. The files observer only auto-opens the first
	 * file when this is false, and the flag is saved across recreation.
	 */
	private boolean driveIdInUse = false;
	/**
	 * Set on first launch by checkIfNewVersion; it makes the first empty file list start
	 * createNew, and that same observer run clears it.
	 */
	private boolean newUser = false;
	/**
	 * Set once state is saved or the activity is destroyed, and cleared in onResume; openDB stops
	 * before touching fragments while it is set.
	 */
	private boolean isDestroyed = false;
	public static final int RESOLVE_CONNECTION_REQUEST_CODE = 12;
	/**
	 * Intent action and extra checked in onCreate when the activity is launched to open a file
	 * from Drive.
	 */
	private static final String ACTION_DRIVE_OPEN = "com.google.android.apps.drive.DRIVE_OPEN";
	private static final String EXTRA_FILE_ID = "resourceId";
	/**
	 * FILE_CREATED serves both createNew and openExisting, so both results take the same path in
	 * onActivityResult.
	 */
	public static final int FILE_CREATED = 13;

	/**
	 * Only created on the launch where the counter in config reads 8, and stays null otherwise.
	 */
	private PremiumHelper premiumHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driveIdInUse = false;
		// The view model outlives configuration changes, so its account and file survive rotation.
		// The callbacks below use dbsAdapter, mDrawerLayout and mDrawerView, which are assigned
		// further down.
		ListViewModel viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
		// Any posted file, including the one openDB posts, marks a file as in use; posting null
		// clears it so the next file list opens its first entry.
		viewModel.getFile().observe(this, (MovieDBFile file) -> {
			Log.d(TAG, "File changed");
			driveIdInUse = file != null;
		});

    	viewModel.getAccount().observe(this, (Account account)-> {
			TextView accountsSpinner = findViewById(R.id.accounts_spinner);
    		if (accountsSpinner != null) accountsSpinner.setText(account.name);
		});

		// Decides what to open when a file list arrives. On first launch with no files it starts
		// creation; otherwise, with nothing open, it opens files.get(0) and closes the drawer. For
		// example, after sign-in posts a null file, a list of three files opens the first. The
		// empty-state view shows only when nothing is open and the list is empty.
		viewModel.getFilesData().observe(this, (List<MovieDBFile> files)-> {
			Log.d(TAG, "Files changed");
			dbsAdapter.setDataset(files);

			if (newUser && files.size() == 0) {
				newUser = false;
				createNew(null);
			} else if (!driveIdInUse && files != null && files.size() > 0) {
				openDB(files.get(0));
				mDrawerLayout.closeDrawer(mDrawerView);
			} else Log.d(TAG, "not driveIdInUse");

			newUser = false;
			findViewById(R.id.no_catalog).setVisibility(driveIdInUse || files.size() > 0 ? View.GONE : View.VISIBLE);
			findViewById(R.id.progress).setVisibility(View.GONE);
		});
		isDestroyed = false;

		// Requests the email and the Drive per-file scope, so the app reaches only files it
		// created or that were opened with it.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(Drive.SCOPE_FILE)
				.build();

        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports unresolved failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Drive.API)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

		// A saved state only restores driveIdInUse when the view model still holds an account;
		// otherwise the sign-in picker is shown.
		if (savedInstanceState != null && viewModel.getAccount().getValue() != null) {
			driveIdInUse = savedInstanceState.getBoolean("driveIdInUse");
		} else {
			showAccountDialog();
		}
		Intent received = getIntent();
		// A file opened from Drive is stored as currentFile, the same key that openDB and the
		// FILE_CREATED result write.
		if (ACTION_DRIVE_OPEN.equals(received.getAction())) {
			String fileId = received.getStringExtra(EXTRA_FILE_ID);
			Log.d(TAG, "OPENING FROM DRIVE: " + fileId);
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = config.edit();
			edit.putString("currentFile", fileId);
			edit.commit();
		}

		setContentView(R.layout.catalogue);
		Log.i(TAG, "Play services: " + checkPlayServices());
		// Sets newUser on first launch, which the files observer reads.
		checkIfNewVersion();
	    ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.admit_one);
	    mTitle = mDrawerTitle = getTitle();
	    showBack = false;
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerView = findViewById(R.id.left_drawer);
		RecyclerView dbsList = findViewById(R.id.DbsList);
		dbsList.setHasFixedSize(true);
		dbsList.setLayoutManager(new LinearLayoutManager(this));
		// Drawer row actions: LIST opens the file and closes the drawer, while DELETE, SHARE and
		// REVISIONS go to the matching helper.
		dbsAdapter = new CatalogueAdapter(new ArrayList<>(), (MovieDBFile file, CatalogueAdapter.CatalogueActions action) -> {
			if (action == CatalogueAdapter.CatalogueActions.LIST) {
				openDB(file);
				if (file.isEditable) {
				}
				mDrawerLayout.closeDrawer(mDrawerView);
			}
			else if (action == CatalogueAdapter.CatalogueActions.DELETE) deleteFile(file);
			else if (action == CatalogueAdapter.CatalogueActions.SHARE) showShare(file);
			else if (action == CatalogueAdapter.CatalogueActions.REVISIONS) showRevisions(file);
		});
		dbsList.setAdapter(dbsAdapter);
		// Fixed drawer entries, each inflated from the same section layout with its own label,
		// icon and click handler.
		LinearLayout files_ll = findViewById(R.id.settings_layout);
		LayoutInflater inflater= getLayoutInflater();
		View new_section = inflater.inflate(R.layout.section, files_ll, false);
	    new_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNew(v);
			}
	    });
		((TextView)new_section.findViewById(R.id.section_text)).setText("Create New");
		((ImageView)new_section.findViewById(R.id.section_icon)).setImageResource(R.drawable.ic_content_add);
		files_ll.addView(new_section);

		View open_existing = inflater.inflate(R.layout.section, files_ll, false);
		open_existing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openExisting();
			}
		});
		((TextView)open_existing.findViewById(R.id.section_text)).setText("Open Existing");
		((ImageView)open_existing.findViewById(R.id.section_icon)).setImageResource(R.drawable.ic_action_open_in_new);
		files_ll.addView(open_existing);

		View settings_section = inflater.inflate(R.layout.section, files_ll, false);
		settings_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CatalogueActivity.this, AdvancedActivity.class);
				startActivity(intent);
			}
		});
		((TextView)settings_section.findViewById(R.id.section_text)).setText("Advanced");
		((ImageView)settings_section.findViewById(R.id.section_icon)).setImageResource(R.drawable.ic_action_settings);
		files_ll.addView(settings_section);

		View website_section = inflater.inflate(R.layout.section, files_ll, false);
		website_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse("http://moviecatalog.example"));
				startActivity(webIntent);
			}
		});
		((TextView)website_section.findViewById(R.id.section_text)).setText("Website");
		((ImageView)website_section.findViewById(R.id.section_icon)).setImageResource(R.drawable.ic_action_social_public);
		files_ll.addView(website_section);

		// Launch counter. It is read before being incremented, so the first launch reads 0 and the
		// helper is made on the ninth launch, when the stored value is 8; no other launch builds
		// it.
		SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
		int timesCreated = config.getInt("timesCreated", 0);
		if (timesCreated == 8) {
			premiumHelper = new PremiumHelper(this, this);
		}
		SharedPreferences.Editor edit = config.edit();
		edit.putInt("timesCreated", timesCreated+=1);
		edit.commit();

		View spinnerView = findViewById(R.id.accounts_spinner);
		if (spinnerView != null) {
			spinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAccountDialog();
				}
			});
		}

	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On close the title returns to mTitle and the drawer icon follows showBack; on open the
		// drawer title is shown. Both refresh the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
			private CharSequence prevTitle;

			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				mDrawerToggle.setDrawerIndicatorEnabled(!showBack);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppRater.app_launched(this);
    }

	/**
	 * When already connected, it signs out first and starts the picker from the sign-out callback,
	 * so the previous account is dropped before another is chosen. The result comes back as
	 * RC_AUTHORIZE_DRIVE.
	 */
	private void showAccountDialog() {
		Log.d(TAG, "showAccountDialog");
		if (mGoogleApiClient.isConnected()) {
			Log.d(TAG, "Signing Out");
			Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
					status -> {
						startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
								RC_AUTHORIZE_DRIVE);
					});
		} else
			startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
					RC_AUTHORIZE_DRIVE);
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Keeps the drawer toggle icon in step after a configuration change.
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private boolean showBack = false;
	private View mDrawerView;

	/**
	 * showBack hides the drawer indicator; onDrawerClosed reapplies the same flag, so closing the
	 * drawer keeps that choice.
	 */
	public void setTitle(CharSequence title, boolean showBack) {
        mTitle = title;
        this.showBack = showBack;
        getSupportActionBar().setTitle(mTitle);
        mDrawerToggle.setDrawerIndicatorEnabled(!showBack);
    }

    public void OnIabPurchaseFinished(boolean success) {

	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		// Syncs the toggle with the drawer's restored open state once the view is set up.
		mDrawerToggle.syncState();
    }

	/**
	 * Persists a file's count under its id in the fileCounts preferences and updates the matching
	 * drawer row.
	 */
	public void setFileCount(String fileId, int size) {
		getSharedPreferences("fileCounts", Context.MODE_PRIVATE).edit().putInt(fileId, size).commit();
		dbsAdapter.setFileCount(fileId, size);
	}

	/**
	 * Posts the file before the guard, so driveIdInUse is set even when fragments cannot be
	 * touched. When an id is present, it highlights the row, adds the catalogue fragment once
	 * under the tag "catalogue" (reused on later opens) and stores the id as currentFile.
	 */
	private void openDB(final MovieDBFile file) {
		ListViewModel viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
		viewModel.getFile().postValue(file);
		// Committing a fragment transaction after state is saved throws, hence the early return.
		if(isFinishing() || isDestroyed) return;

		String driveID = file.id;
		Log.d(TAG, "Opening: " + driveID);
		if(driveID != null) {
			dbsAdapter.setSelected(driveID);

			CatalogueFragment fragment = (CatalogueFragment) getSupportFragmentManager().findFragmentByTag("catalogue");
			if(fragment == null) {
				fragment = CatalogueFragment.newInstance();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.content_frame, fragment, "catalogue");
				transaction.commit();
			}
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = config.edit();
			edit.putString("currentFile", driveID);
			edit.commit();
		}
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
    	Log.d("ACTIVITY", "onActivityResult");
    	// Process the scan result
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			CatalogueFragment fragment = (CatalogueFragment) getSupportFragmentManager().findFragmentByTag("catalogue");
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {
			// Reconnecting only on success avoids looping back into the same resolution.
			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			}
			Bundle params = new Bundle();
			if (resultCode == RESULT_OK) {
				mFirebaseAnalytics.logEvent("DrivePermissionSuccess", params);
			} else {
				mFirebaseAnalytics.logEvent("DrivePermissionFail", params);
			}
		} else if(requestCode == FILE_CREATED) {
			// Both a newly created file and a picked file land here.
			if (resultCode == Activity.RESULT_OK) {
				DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
				// The created or picked file goes first in the reloaded list, so it is the one opened.
				getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("currentFile", driveId.getResourceId()).commit();
				ListViewModel viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
				// Clearing the file sets driveIdInUse to false, so the observer opens the first
				// entry of the list that follows the broadcast.
				viewModel.getFile().postValue(null);

				Intent intent = new Intent();
				intent.setAction(FILES_CHANGED_ACTION);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} else if (premiumHelper != null && premiumHelper.handleActivityResult(requestCode, resultCode, data)) {

		} else if (requestCode == RC_AUTHORIZE_DRIVE) {
			Log.d(TAG, "RC_AUTHORIZE_DRIVE");
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A new account clears the open file before the account is posted, so the list that
			// follows opens its first file.
			if (result.isSuccess()) {
				Log.d(TAG, "SUCCESS");
				Account currentAccount = result.getSignInAccount().getAccount();
				ListViewModel viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
				driveIdInUse = false;
				viewModel.getFile().postValue(null);
				viewModel.getAccount().postValue(currentAccount);
			} else {
				Log.d(TAG, "Signin failed");
			}
		} else super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Dialogs use this themed wrapper; deleteFile and alert build their dialogs on it.
	 */
	public Context getDialogContext() {
		return new ContextThemeWrapper(this, R.style.DialogTheme);
	}

	/**
	 * RevisionActivity gets the account as a string, the Drive id, the download URL and the
	 * editable flag; showShare passes the same minus the URL.
	 */
	private void showRevisions(MovieDBFile file) {
		Intent intent = new Intent(CatalogueActivity.this, RevisionActivity.class);
		intent.putExtra("account", Converters.accountToString(file.account));
		intent.putExtra("driveId", file.id);
		intent.putExtra("downloadUrl", file.downloadUrl);
		intent.putExtra("isEditable", file.isEditable);
		startActivity(intent);
	}

	private void showShare(MovieDBFile file) {
		Intent intent = new Intent(CatalogueActivity.this, ShareActivity.class);
		intent.putExtra("account", Converters.accountToString(file.account));
		intent.putExtra("driveId", file.id);
		intent.putExtra("isEditable", file.isEditable);
		startActivity(intent);
	}

	private void deleteFile(final MovieDBFile file) {

		// The confirmation cannot be dismissed by tapping outside it; only Yes trashes the file.
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setMessage("Are you sure you want to delete this catalogue? All movies will be lost!")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										final int id) {

						// The file is moved to trash, not deleted permanently. fileDeleted runs
						// after the trash call returns, whatever its status; a failed id lookup
						// trashes nothing.
						Drive.DriveApi.fetchDriveId(mGoogleApiClient, file.id)
								.setResultCallback(result -> {
									if (!result.getStatus().isSuccess()) return;
									DriveId driveId = result.getDriveId();
									DriveFile driveFile = driveId.asDriveFile();
									driveFile.trash(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
										@Override
										public void onResult(Status status) {
											Log.d(TAG, "Deleted file: " + status.getStatusMessage());
											fileDeleted();
										}
									});
								});
					}
				})
				.setNegativeButton("No", null);
		builder.show();
	}

	/**
	 * Resets the title, forgets currentFile and clears the open file, then broadcasts
	 * FILES_CHANGED_ACTION. With no file open, the next list either opens its first entry or, if
	 * empty, shows the empty-state view.
	 */
	public void fileDeleted() {
		Log.d(TAG, "Deleted file");
		setTitle("Movie Catalog", false);
		SharedPreferences sharedPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.remove("currentFile");
		edit.commit();

		ListViewModel viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
		viewModel.getFile().postValue(null);
		Intent intent = new Intent();
		intent.setAction(FILES_CHANGED_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed");
        Log.d(TAG, result.getErrorMessage() + "");
    }

    @Override
    public void onResume() {
        super.onResume();
        isDestroyed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Read back in onCreate only when the view model still holds an account.
    	outState.putBoolean("driveIdInUse", driveIdInUse);

        super.onSaveInstanceState(outState);
        // From here until onResume, openDB skips fragment work.
        isDestroyed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Works in two asynchronous steps. It first asks Drive for empty contents, then launches the
	 * Drive creation screen with the catalogue MIME type, title and description. The result
	 * returns under FILE_CREATED, and a failed contents request launches nothing.
	 */
	public void createNew(View view) {
		ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
			@Override
			public void onResult(DriveApi.DriveContentsResult result) {
				if (result.getStatus().isSuccess()) {
					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setMimeType("application/vnd.example.catalogue")
							.setTitle("My Movies")
							.setDescription("Movie Catalog file")
							.build();
					IntentSender intentSender = Drive.DriveApi
							.newCreateFileActivityBuilder()
							.setInitialMetadata(changeSet)
							.setInitialDriveContents(result.getDriveContents())
							.build(mGoogleApiClient);
					try {
						startIntentSenderForResult(intentSender, FILE_CREATED, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
					}
				}
			}
		};

		Drive.DriveApi.newDriveContents(mGoogleApiClient)
				.setResultCallback(driveContentsCallback);

	}

	public void openExisting() {
		// Drive's picker lists only files of the catalogue MIME type, and its result shares
		// FILE_CREATED with creation.
		IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
				.setMimeType(new String[] { "application/vnd.example.catalogue"})
				.build(mGoogleApiClient);
		try {
			startIntentSenderForResult(intentSender, FILE_CREATED, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.w(TAG, "Unable to send intent", e);
		}
	}

	@Override
	public android.arch.lifecycle.LifecycleRegistry getLifecycle() {
		return lifecycleRegistry;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home button closes an open drawer; otherwise it pops a child back stack in a visible
		// fragment, and opens the drawer only when there was nothing to pop. The event is always
		// consumed.
		boolean handled = false;
      	switch (item.getItemId()) {
        	case android.R.id.home:
        		if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            		mDrawerLayout.closeDrawer(mDrawerView);
            	} else if (!onChildBackPressed()) {
					mDrawerLayout.openDrawer(mDrawerView);
				}
        		handled = true;
        		break;
        	default:
        		handled = super.onOptionsItemSelected(item);
		}
    	return handled;
	}

	@Override
	public void onBackPressed() {
		if (!onChildBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Pops one entry from the first visible fragment whose child fragment manager has a back stack
	 * and returns true. Returns false when none has, so callers fall back to their default action.
	 */
	public boolean onChildBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			List<Fragment> fragments = fm.getFragments();

			if (fragments != null) {
				for (Fragment f : fragments) {
					if (f != null && f.isVisible()) {
						FragmentManager cfm = f.getChildFragmentManager();
						if (cfm.getBackStackEntryCount() > 0) {
							cfm.popBackStack();
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * A missing version key marks a first launch: the current version is stored and newUser is
	 * set.
	 */
	private void checkIfNewVersion() {
		final SharedPreferences prefs = getSharedPreferences("version", Context.MODE_PRIVATE);
		if(prefs.contains("version")) {
			if( prefs.getInt("version", CatalogueApplication.version) < CatalogueApplication.version) {
			}
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("version", CatalogueApplication.version);
			edit.commit();
			newUser = true;
		}
	}

    /**
     * Returns false for any status other than SUCCESS. A recoverable status is only logged; an
     * unrecoverable one shows a toast and finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e(TAG, ""+resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

	@Override
	public void startPurchase() {

	}

	@Override
	public void queryInventoryFinished() {
		// Shows the registration prompt only when the purchase query found no premium ownership.
		if(!premiumHelper.isPremium()) {
			premiumHelper.showRegisterDialog("8 Opens");
		}
	}

	@Override
	public void alert(String msg) {
		// A plain message dialog whose single OK button just dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setMessage(msg);
		builder.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + msg);
		builder.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		Log.d(TAG, "Destroying helper.");
		// The helper exists only on the launch that created it, hence the null check.
		if (premiumHelper != null) premiumHelper.dispose();
	}
}
