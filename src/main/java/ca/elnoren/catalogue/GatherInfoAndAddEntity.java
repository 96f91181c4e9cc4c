/*
 * Adds a movie or TV entity to the catalogue, asking for format and season in dialogs when the
 * caller has not given them. start saves its arguments, sends a prefetch request and then the main
 * add request to addTask, and can attach a separate barcode record. For TV, a background task
 * counts the seasons while the format dialog is open; numSeasons and showSeasonDialog let
 * whichever of the two finishes second open the season dialog. taskResults stamps the finished
 * entities and either returns them to the calling activity as JSON or gives them to the fragment.
 */
package ca.elnoren.catalogue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import ca.elnoren.catalogue.fetchInfo.TVDBSeasonsXmlParser;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.Format;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;

public class GatherInfoAndAddEntity {
    /**
     * Shared Jackson mapper, used only in taskResults to turn each entity into a JSON string.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Gets the prefetch bundle first and the add bundle later, both through start; it is built
     * with this instance.
     */
    private AddMovieAsyncTask addTask;
    /**
     * -1 means the season count is not known yet; onPostExecute sets it to the count or to 99, and
     * askForFormat checks it with >= 0.
     */
    private int numSeasons = -1;
    /**
     * Set when the format was picked before the season count arrived, telling onPostExecute to
     * open the season dialog itself.
     */
    private boolean showSeasonDialog = false;
    /**
     * The dialog now showing: format, season, or the loading spinner; destroy and onPostExecute
     * dismiss it.
     */
    private Dialog dialog = null;
    private Activity activity;
    private CatalogueFragment fragment;
    private boolean bulkScanning;
    /**
     * Set at the end of taskResults so saveToBundle stops saving a request that has been
     * completed.
     */
    private boolean finished;

    /**
     * These copies of start's arguments are kept only so saveToBundle can store them.
     */
    private String barcodeS = null;
    private int tmdbidS = 0;
    private String tvdbidS = null;
    private String formatS = null;
    private String languageS = null;
    private int seasonS = 0;

    public GatherInfoAndAddEntity(CatalogueFragment fragment, Activity activity, boolean bulkScanning) {
        this.activity = activity;
        this.fragment = fragment;
        this.bulkScanning = bulkScanning;
        this.finished = false;

        addTask = new AddMovieAsyncTask(this,
                (CatalogueApplication)activity.getApplication());
    }

    /**
     * The main bundle goes to the add task; a non-null barcode bundle is stored separately by a
     * BarcodeAsyncTask.
     */
    private void addEntity(final Bundle mainBundle, final Bundle barcodeBundle) {
        // Tell the add task to store the detail of this entity
        addTask.start(mainBundle);

        // Store the barcode information
        if (barcodeBundle != null) {
            new BarcodeAsyncTask().execute(barcodeBundle);
        }
    }

    private void askForFormat(final Bundle mainBundle, final boolean askForSeason,
                              final Bundle barcodeBundle, final boolean allowMultipleSeasons) {
        final ContextThemeWrapper wrapper =
                new ContextThemeWrapper(activity, R.style.DialogTheme);
        // Create a dialog that asks for the format
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle("Select Format")
                .setItems(Format.getStringList(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        mainBundle.putString("format", Format.indexToFormat(which).name());
                        if (barcodeBundle != null) {
                            barcodeBundle.putString("format", Format.indexToFormat(which).name());
                        }
                        if (askForSeason) {
                            // If the count is already known the season dialog opens now; otherwise
                            // a spinner is shown and kept in dialog so onPostExecute can dismiss
                            // it before opening the season dialog.
                            if (numSeasons >= 0) {
                                askForSeason(mainBundle, barcodeBundle, allowMultipleSeasons);
                            } else {
                                showSeasonDialog = true;
                                GatherInfoAndAddEntity.this.dialog = ProgressDialog.show(wrapper,
                                        "", "Loading...");
                            }
                        } else {
                            addEntity(mainBundle, barcodeBundle);
                        }
                    }
                });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void askForSeason(final Bundle mainBundle, final Bundle barcodeBundle,
                              final boolean allowMultipleSeasons) {
        final ContextThemeWrapper wrapper =
                new ContextThemeWrapper(activity, R.style.DialogTheme);
        // Create a dialog that asks for the season
        final AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        // Labels are 1-based: numSeasons 3 gives "1", "2", "3", and row i stands for season i + 1.
        final String[] ss = new String[numSeasons];
        for (int i = 0; i < numSeasons; i++) {
            ss[i] = Integer.toString(i+1);
        }
        builder.setTitle("Select Season");

        if (!allowMultipleSeasons) {
            // No row is preselected (-1) and no click listener is set; the choice is read from the
            // list view when Add is pressed.
            builder.setSingleChoiceItems(ss, -1, null)
                    // Set the action buttons
                    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Store the chosen season and add the entity
                            final int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            // With no season chosen nothing is added, as with multiple choice.
                            if (index < 0) return;
                            // For example, the third row checked gives index 2 and season 3,
                            // stored as a one-element "seasons" array and as the int "season" in
                            // the barcode bundle.
                            int[] is = {index + 1};
                            mainBundle.putIntArray("seasons", is);
                            if (barcodeBundle != null) {
                                barcodeBundle.putInt("season", index + 1);
                            }
                            addEntity(mainBundle, barcodeBundle);
                        }
                    });
        } else {
            final boolean[] checkedItems = new boolean[ss.length];
            // Holds season numbers in the order they were checked; unchecking removes that number
            // again.
            final List<Integer> list = new ArrayList();
            builder.setMultiChoiceItems(ss, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    if (isChecked) {
                        list.add(which+1);
                    } else if (list.contains(which+1)) {
                        // Boxing the value makes this call remove(Object) by value instead of
                        // remove(int) by position.
                        list.remove(new Integer(which+1));
                    }
                }
            })
                    // Set the action buttons
                    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Store the chosen seasons and add the entity
                            int[] is = ArrayUtils.toPrimitive(list.toArray(new Integer[list.size()]));
                            mainBundle.putIntArray("seasons", is);
                            addEntity(mainBundle, barcodeBundle);
                        }
                    });
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dismiss errors are ignored; this also runs at the end of taskResults.
     */
    public void destroy() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
            }
            dialog = null;
        }
        activity = null;
    }

    /**
     * Nothing is saved once finished; putString stores the "barcode" key even with a null value,
     * so startFromBundle restarts any unfinished request.
     */
    public void saveToBundle(Bundle savedInstanceState) {
        if (!finished) {
            savedInstanceState.putString("barcode", barcodeS);
            savedInstanceState.putInt("tmdbid", tmdbidS);
            savedInstanceState.putString("tvdbid", tvdbidS);
            savedInstanceState.putString("format", formatS);
            savedInstanceState.putInt("season", seasonS);
            savedInstanceState.putString("language", languageS);
        }
    }

    /**
     * A null tvdbid selects the movie path, any other value the TV path.
     */
    public void start(String barcode, int tmdbid, String tvdbid, final String format,
                      int season, String language) {
        barcodeS = barcode;
        tmdbidS = tmdbid;
        tvdbidS = tvdbid;
        formatS = format;
        seasonS = season;
        languageS = language;

        final Bundle mainBundle = new Bundle();

        Bundle barcodeBundle = null;
        if (barcode != null) {
            barcodeBundle = new Bundle();
            barcodeBundle.putString("barcode", barcode);
        }

        if (tvdbid == null) {
            // Movie
            {
                // The prefetch request goes to addTask before the add request, which is sent only
                // once the format is known.
                final Bundle bundle = new Bundle();
                bundle.putString("action", "prefetchMovieFromTmdbId");
                if (language != null) {
                    bundle.putString("language", language);
                }
                bundle.putInt("id", tmdbid);
                addTask.start(bundle);
            }
            if (barcodeBundle != null) {
                barcodeBundle.putString("tmdbid", Integer.toString(tmdbid));
            }
            mainBundle.putString("action", "addMovieFromTmdbId");
            if (language != null) {
                mainBundle.putString("language", language);
            }
            if (barcode != null) {
                mainBundle.putString("barcode", barcode);
            }
            mainBundle.putInt("id", tmdbid);

            // A null format opens the format dialog; askForSeason is false, so movies never reach
            // the season dialog.
            if (format == null) {
                // Request the format and/or season
                askForFormat(mainBundle, false, barcodeBundle, barcode == null);
            } else {
                // With the format given, no barcode bundle is passed, so no separate barcode
                // record is stored.
                mainBundle.putString("format", format);
                // Tell the add task to store this entity
                addEntity(mainBundle, null);
            }
        } else {
            // TV
            {
                final Bundle bundle = new Bundle();
                bundle.putString("action", "prefetchTVFromTvdbId");
                if (language != null) {
                    bundle.putString("language", language);
                }
                bundle.putString("id", tvdbid);
                addTask.start(bundle);
            }
            if (barcodeBundle != null) {
                barcodeBundle.putString("tvdbid", tvdbid);
            }
            mainBundle.putString("action", "addTVFromTvdbId");
            if (language != null) {
                mainBundle.putString("language", language);
            }
            if (barcode != null) {
                mainBundle.putString("barcode", barcode);
            }
            mainBundle.putString("id", tvdbid);

            // Both a format and a season above zero are needed to skip the dialogs; for example, a
            // format with season 0 still opens both.
            if (format == null || season <= 0) {
                // A final copy so the anonymous task below can use it.
                final Bundle anonBarcodeBundle = barcodeBundle;
                // Counts the seasons off the main thread while the format dialog is open.
                new AsyncTask<Void, Integer, Integer>() {
                    protected Integer doInBackground(Void... params) {
                        InputStream is = null;
                        try {
                            URL url = new URL("http://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + tvdbid + "/all/");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setReadTimeout(10000 /* milliseconds */);
                            conn.setConnectTimeout(15000 /* milliseconds */);
                            conn.setRequestMethod("GET");
                            conn.setDoInput(true);
                            conn.setUseCaches(false);
                            // Starts the query
                            conn.connect();
                            is = conn.getInputStream();

                            // The season count is the size of the list the parser returns.
                            return (new TVDBSeasonsXmlParser()).parse(is).size();
                        } catch (Exception e) {
                            // Any failure ends in null, which onPostExecute turns into 99.
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }

                    // onPostExecute displays the results of the AsyncTask.
                    @Override
                    protected void onPostExecute(Integer result) {
                        // Null or below 1 becomes 99, so the season dialog then offers seasons 1
                        // to 99; a parsed count of 0 also gives 99.
                        result = (result != null && result >= 1) ? result : 99;
                        numSeasons = result;
                        // Without the flag the format dialog is still open, and its click handler
                        // will see numSeasons >= 0 and open the season dialog itself.
                        if (showSeasonDialog) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignore) {
                                }
                                dialog = null;
                            }

                            // X seasons, ask for which season
                            askForSeason(mainBundle, anonBarcodeBundle, barcode == null);
                        }
                    }
                }.execute();

                // Request the format and/or season
                askForFormat(mainBundle, true, barcodeBundle, barcode == null);
            } else {
                // Format and season are both known, so the entity is added without any dialog.
                mainBundle.putString("format", format);
                // The season goes in the same "seasons" array that the dialogs store.
                mainBundle.putIntArray("seasons", new int[] {season});
                // Tell the add task to store this entity
                addEntity(mainBundle, null);
            }
        }
    }

    /**
     * Restarts only when saveToBundle stored the fields, which it does for any unfinished request.
     */
    public void startFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("barcode")) {
            start(savedInstanceState.getString("barcode"),
                    savedInstanceState.getInt("tmdbid"),
                    savedInstanceState.getString("tvdbid"),
                    savedInstanceState.getString("format"),
                    savedInstanceState.getInt("season"),
                    savedInstanceState.getString("language")
            );
        }
    }

    /**
     * Each entity gets the current date and a fresh random UUID before it is handed on.
     */
    public void taskResults(List<Entity> entities) {
        for (Entity entity : entities) {
            entity.dateAdded = new Date();
            entity.id = UUID.randomUUID().toString();
        }

        // With no fragment, the entities go back to the calling activity as JSON strings in the
        // "results" extra, with RESULT_OK.
        if (fragment == null) {
            Intent intent = new Intent();
            try {
                int i = 0;
                String[] ss = new String[entities.size()];
                for (Entity entity : entities) {
                    ss[i++] = mapper.writeValueAsString(entity);
                }
                intent.putExtra("results", ss);
            } catch (IOException e) {
                e.printStackTrace();
            }
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            for (Entity entity : entities) {
                fragment.addEntity(entity);
            }

            // In bulk mode the scanner is restarted at once, limited to UPC_A and EAN_13 codes.
            if (bulkScanning) {
                // When in bulk scanning mode, restart the scanner immediately
                new IntentIntegrator(activity).initiateScan(
                        Collections.unmodifiableCollection(Arrays.asList(
                                "UPC_A",
                                "EAN_13"
                        ))
                );
            }
        }
        // Dismisses any dialog and drops the activity, then marks the request finished so it is
        // not saved again.
        destroy();
        finished = true;
    }
}
