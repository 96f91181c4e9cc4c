/*
 * Fetches the movie API configuration on a background thread and serializes it with the
 * application's shared mapper. On the main thread it saves the result to the "tmdbDefaults"
 * preferences along with the time it was fetched.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InitAsync extends AsyncTask<CatalogueApplication, Integer, String> {
  private CatalogueApplication app;
  /**
   * Any failure is printed and yields null, which onPostExecute skips, so earlier stored values
   * stay in place.
   */
  protected String doInBackground(CatalogueApplication... params) {
    String result = null;
    // Kept for onPostExecute, which runs after this method returns.
    app = params[0];
    try {
      result = CatalogueApplication.mapper.writeValueAsString(app.getMovieApi().getConfiguration());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  protected void onPostExecute(String result) {

    // Store the configuration and when it was fetched.
    if (result != null && result.length() > 0)
    {
      SharedPreferences prefs = app.getSharedPreferences("tmdbDefaults", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString("configuration", result);
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      edit.putString("configurationDate", formatter.format(new Date()));
      edit.commit();
    }
  }

}
