/*
 * Decides when to ask the user to rate the app, using a launch counter, a first-launch time and an
 * opt-out flag stored in the private "apprater" preferences. app_launched should run on each
 * launch. It updates the counters through a single editor and calls showRateDialog once both
 * thresholds are met. The dialog's buttons write to that same editor, either setting the opt-out
 * flag or lowering the counter to postpone the prompt.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class AppRater {

    private static final String APP_TITLE = "Movie Catalog";
    private static final String APP_PNAME = "ca.elnoren.catalogue";

    private static final int DAYS_UNTIL_PROMPT = 7;
    /**
     * Both thresholds must be met before the prompt: at least 20 counted launches and at least 7
     * days since the first recorded launch.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 20;

    /**
     * Call this method when the app is launched. Counts launches and shows the rating
     * dialog once enough launches and days since the first launch have passed,
     * unless the user opted out.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the opt-out flag is set, the method returns here. Launches stop being counted and
        // the dialog never shows again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded yet, so the current time becomes the first
        // launch and is saved with this same commit.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        Log.d("AppRater", "Launch count: " + launch_count);

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Seven days is 7*24*60*60*1000 = 604,800,000 ms, computed as long because of the
            // trailing L. On launch 20, made 3 days after the first, the dialog is not shown; the
            // next launch after day 7 shows it.
            if (System.currentTimeMillis() >= date_firstLaunch +(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                showRateDialog(mContext, editor);
            }
        }

        // This commit runs right after show() returns, before the user picks a button. The button
        // handlers later commit again through the same editor.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        new AlertDialog.Builder(mContext)
                .setTitle("Rate " + APP_TITLE)
                .setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate " + APP_TITLE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        if (editor != null) {
                            // Both "Rate" and "No, thanks" set the opt-out flag, so app_launched
                            // returns early from then on.
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // Resetting the counter to 10 against a threshold of 20 means the next
                            // launch counts as 11. The prompt can therefore return after ten more
                            // launches, since the day condition is already met.
                            editor.putLong("launch_count", 10);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
