/*
 * Calls TheTVDB series search over HTTP on a background thread and parses the XML reply into TV
 * entities with TVDBBaseXmlParser. Network, HTTP-status and parse errors all end the task with
 * null, which callers can tell apart from an empty list that means no hits.
 */
package ca.elnoren.catalogue.fetchInfo;

import android.os.AsyncTask;

import ca.elnoren.catalogue.model.Entity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Searches TheTVDB series by name (the one parameter) in the given language. The result is one
 * TV entity per hit, or null when the search fails.
 */
public class TVDBSearchAsync extends AsyncTask<String, Void, List<Entity>> {
	private final String language;

	public TVDBSearchAsync(String language) {
		this.language = language;
	}

	@Override
	protected List<Entity> doInBackground(String... params) {
		try {
			// The series name is URL-encoded as UTF-8, while the language is appended exactly as
			// given.
			URL url = new URL("https://www.thetvdb.com/api/GetSeries.php?seriesname=" + URLEncoder.encode(params[0], "UTF-8") + "&language=" + language);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 15 seconds to connect and 10 seconds per read; a timeout throws and so yields null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			// getInputStream throws for error status codes, and try-with-resources closes the
			// stream after parsing, even on failure.
			try (InputStream in = conn.getInputStream()) {
				return new TVDBBaseXmlParser().parse(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
