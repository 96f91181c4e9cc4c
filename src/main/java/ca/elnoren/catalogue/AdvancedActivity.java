/*
 * Runs the Advanced screen. onCreate sets up the action bar's up arrow and wires three buttons:
 * one opens a file browser to choose a file to import, and two open information dialogs. The
 * import flow goes through startActivityForResult with REQUEST_CODE_PICK_FILE_TO_IMPORT.
 * onActivityResult then reads the chosen path and passes it to ImportActivity. Both dialogs build
 * a linkified, padded TextView and show it in an AlertDialog whose context comes from
 * getDialogContext. isLoggedIn only reads the private "auth" preferences and is not called by the
 * other methods.
 */
package ca.elnoren.catalogue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.text.SimpleDateFormat;

public class AdvancedActivity extends AppCompatActivity
{
    private static final String TAG = "AdvancedActivity";
    /**
     * Request code for a resolution flow; it must differ from REQUEST_CODE_PICK_FILE_TO_IMPORT so
     * that onActivityResult can tell the two results apart.
     */
    public static final int RESOLUTION = 27;
    private String filePathRestore = null;
    private GoogleApiClient mGoogleApiClient;
    public static final int REQUEST_CODE_PICK_FILE_TO_IMPORT = 24;
    public static final String backupFileExtension = ".bak";
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Returns true only when both a username and a password are stored in the "auth" preferences;
     * if either key is absent, the result is false.
     */
    public boolean isLoggedIn() {
        SharedPreferences authPrefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
        String username = authPrefs.getString("username", null);
        String password = authPrefs.getString("password", null);
        return (username != null) && (password != null);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result without an intent returns before any branch, so super.onActivityResult is not
        // reached for such results either.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_PICK_FILE_TO_IMPORT) {
            // The file browser returns the chosen path under this extra key. It is forwarded to
            // ImportActivity as "filename", which may be null if the browser did not set it.
            String filename = data.getStringExtra("ca.elnoren.androidfilebrowser.filePathRet");
            Intent in = new Intent(AdvancedActivity.this, ImportActivity.class);
            in.putExtra("filename", filename);
            startActivity(in);
        } else if (requestCode == RESOLUTION) {
            Log.d(TAG, "Resolution");
            // The client is reconnected only when the resolution activity reports success; any
            // other result code leaves it as it is.
            if(resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; tapping it arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.admit_one);
        actionBar.setTitle("Advanced");

        Button importButton = (Button)findViewById(R.id.import_button);
        // Each button is wired only if the layout has it, so a layout without one of these ids
        // skips that button instead of throwing.
        if (importButton != null) {
            importButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("ca.elnoren.androidfilebrowser.SELECT_FILE_ACTION", null,
                            AdvancedActivity.this, FileBrowserActivity.class);
                    // The browser starts at the root of external storage, and the result comes
                    // back to onActivityResult under REQUEST_CODE_PICK_FILE_TO_IMPORT.
                    intent.putExtra("ca.elnoren.androidfilebrowser.directoryPath", Environment.getExternalStorageDirectory().getPath());
                    startActivityForResult(intent, REQUEST_CODE_PICK_FILE_TO_IMPORT);
                }
            });
        }

        Button aboutButton = (Button)findViewById(R.id.about_button);
        if (aboutButton != null) {
            aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showAboutDialog();
                }
            });
        }

        Button whatsNewButton = (Button)findViewById(R.id.whatsnew_button);
        if (whatsNewButton != null) {
            whatsNewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showWhatsNewDialog();
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent parentActivityIntent = new Intent(this, CatalogueActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                // CatalogueActivity in the task, so going up returns to it instead of stacking a
                // new copy on this screen.
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parentActivityIntent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * On Lollipop and later, the activity itself is the dialog context. Older versions wrap it in
     * R.style.DialogTheme so that the dialogs built in showAboutDialog and showWhatsNewDialog get
     * that style.
     */
    public Context getDialogContext() {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context = this;
        } else {
            context = new ContextThemeWrapper(this, R.style.DialogTheme);
        }
        return context;
    }

    public void showAboutDialog() {
        TextView tv = new TextView(this);
        final SpannableString s = new SpannableString(
                "Having problems with the app or have suggestions? Email me at support@catalog-app.example\n\n" +
                "Movie information provided by themoviedb.org\n\n" +
                "TV show information provided by thetvdb.com\n\n" +
                "http://www.apache.org/licenses/LICENSE-2.0\n\n" +
                "Some movie covers used in promo pictures are \u00a9 copyright Blender Foundation");
        // Linkify turns the web addresses in the text into clickable spans. The LinkMovementMethod
        // set below is what makes taps on them open the link.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tv.setText(s);
        tv.setTextColor(Color.WHITE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        int paddingDip = 20;
        float scale = getResources().getDisplayMetrics().density;
        // Converts 20 dip to pixels for the screen density, truncating toward zero. For example,
        // density 2.0 gives 40 px, and density 1.33 gives 26.6, which becomes 26.
        int paddingPixels = (int)(paddingDip * scale);

        tv.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

        // The About dialog has no buttons; setCancelable(true) lets back or an outside tap close
        // it.
        AlertDialog alertDialog = new AlertDialog.Builder(getDialogContext())
                .setTitle("About")
                .setCancelable(true)
                .setView(tv)
                .show();
    }

    public void showWhatsNewDialog() {
        TextView tv = new TextView(this);

        final SpannableString s = new SpannableString(
                "Version 3.5\n\n" +
                "- Performance improvements saving and loading catalog\n" +
                "- Pull to Refresh\n" +
                "- Runtime permissions\n" +
                "- Bug fixes" +
                "\n\nVersion 3.4\n\n" +
                "- Added ability to Refresh movie information from themoviedb\n" +
                "- Simplified removing a location from an entry" +
                "\n\nVersion 3.3\n\n" +
                "- Added Directors, Writers and Production Companies to Details View" +
                "\n\nVersion 3.2\n\n" +
                "- View your catalog on the web moviecatalog.example\n" +
                "- Manual movie entry (Can't find a movie in our database? You can now add a custom movie and enter the info yourself)\n" +
                "- See history (pro users)\n" +
                "- Movies Count");
        // Same setup as the About dialog: clickable web links, white text, and 20 dip of padding
        // scaled by density.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tv.setText(s);
        tv.setTextColor(Color.WHITE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        int paddingDip = 20;
        float scale = getResources().getDisplayMetrics().density;
        int paddingPixels = (int)(paddingDip * scale);

        tv.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

        AlertDialog alertDialog = new AlertDialog.Builder(getDialogContext())
                .setTitle("What's New")
                .setCancelable(true)
                .setPositiveButton("Ok", null)
                .setView(tv)
                .show();
    }
}
