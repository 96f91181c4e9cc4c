/*
 * Runs a TMDb movie title search on a background thread through the application's shared movie
 * API, and turns each result into a movie Entity with Entity.fromTmdb. The constructor takes the
 * application object from the context, so the task never holds on to the context it was given. Any
 * exception in the search ends the task with null.
 */
package ca.elnoren.catalogue.fetchInfo;

import android.content.Context;
import android.os.AsyncTask;

import ca.elnoren.catalogue.CatalogueApplication;
import ca.elnoren.catalogue.model.Entity;

import com.omertron.themoviedbapi.model.MovieDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches TMDb movies by title (the one parameter) in the given language. The result is one
 * movie entity per hit, or null when the search fails.
 */
public class TMDBSearchAsync extends AsyncTask<String, Void, List<Entity>> {
	private final CatalogueApplication app;
	private final String language;

	public TMDBSearchAsync(Context context, String language) {
		this.app = (CatalogueApplication) context.getApplicationContext();
		this.language = language;
	}

	@Override
	protected List<Entity> doInBackground(String... params) {
		try {
			List<Entity> entities = new ArrayList<Entity>();
			// Only params[0] is read, and a call with no parameters throws, which also ends in
			// null.
			for (MovieDb m : app.getMovieApi().searchMovie(params[0], 0, language, false, 0).getResults()) {
				entities.add(Entity.fromTmdb(m));
			}
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
