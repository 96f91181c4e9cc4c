/*
 * Signs the user in with Drive access, lets them create a Drive file, then hands the import to an
 * ImportFragment. onCreate builds the client and starts sign-in; a successful result stores the
 * account and calls createNew, which gets new Drive contents and opens the Drive create-file
 * picker. When the picker returns RESULT_OK, onActivityResult adds the fragment with the launching
 * intent's "filename" extra, the encoded drive id and the account as a string. A connection
 * failure finishes the activity.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import ca.elnoren.catalogue.model.Converters;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;

public class ImportActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener  {
    private static final String TAG = "ImportActivity";

    /**
     * Request codes that route the sign-in result and the file-creation result in
     * onActivityResult.
     */
    private static final int RC_AUTHORIZE_DRIVE = 15;
    private static final int FILE_CREATED = 12;

    /**
     * Built only in onCreate, and only on first creation.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set from a successful sign-in and passed to the fragment as a string.
     */
    private Account account;

    /**
     * Two async steps: get empty Drive contents, then launch the picker that creates the file with
     * them.
     */
    public void createNew() {
        final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                // If the contents request fails, nothing further happens.
                if (result.getStatus().isSuccess()) {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setMimeType("application/vnd.example.catalogue")
                            .setTitle("My Movies")
                            .build();
                    // Let the user pick where to create the file
                    IntentSender intentSender = Drive.DriveApi
                            .newCreateFileActivityBuilder()
                            .setInitialMetadata(changeSet)
                            .setInitialDriveContents(result.getDriveContents())
                            .build(mGoogleApiClient);
                    // FILE_CREATED routes the picker's result back to onActivityResult; a send
                    // failure is ignored.
                    try {
                        startIntentSenderForResult(
                                intentSender, FILE_CREATED, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
        };

        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(driveContentsCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ACTIVITY", "onActivityResult");
        switch (requestCode) {
            case FILE_CREATED:
                if(resultCode == RESULT_OK) {
                    // The created file's id is read from the EXTRA_RESPONSE_DRIVE_ID extra, and only
                    // when the result is RESULT_OK.
                    final DriveId driveId = data.getParcelableExtra(
                            OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);

                    // The fragment gets the launching intent's "filename" extra, the new file's
                    // encoded drive id and the account turned into a string by Converters.
                    ImportFragment newFragment = ImportFragment.newFragment(getIntent().getExtras().getString("filename"), driveId.encodeToString(), Converters.accountToString(account));
                    // Allowing state loss avoids the exception a plain commit throws if state has
                    // already been saved when the result arrives.
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commitAllowingStateLoss();
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case RC_AUTHORIZE_DRIVE:
                Log.d(TAG, "RC_AUTHORIZE_DRIVE");
                // The sign-in outcome is read from the returned intent.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    Log.d(TAG, "SUCCESS");
                    account = result.getSignInAccount().getAccount();
                    createNew();
                } else {
                    Log.d(TAG, "Signin failed");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * With enableAutoManage this listener gets unresolved connection failures.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and a connection to Google APIs
        // could not be established. Display an error message, or handle
        // the failure silently

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.admit_one);
        actionBar.setTitle("Import");

        // Sign-in starts only on first creation; a recreated activity does not build the client or
        // prompt again.
        if (savedInstanceState == null) {
            // Configure sign-in to request the user's email address and
            // access to Drive files.
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(Drive.SCOPE_FILE)
                    .build();

            // enableAutoManage ties the client to this activity's lifecycle and reports failures
            // to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Drive.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // Build a sign-in intent
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);

            // Prompt the user to sign in
            startActivityForResult(signInIntent, RC_AUTHORIZE_DRIVE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to AdvancedActivity, clearing activities above it.
                Intent intent = new Intent(this, AdvancedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }
}
