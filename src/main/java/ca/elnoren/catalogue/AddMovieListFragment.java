/*
 * Shows search results for a query as a list and starts adding the item the user taps. onCreate
 * installs an empty adapter and launches a TMDB search for movies or a TVDB search for TV on the
 * thread pool. Each search's onPostExecute feeds addEntities, which fills the adapter and swaps
 * the spinner for an empty-result message. The query, language, barcode and movie flag travel in
 * the fragment arguments set by newQuery.
 */
package ca.elnoren.catalogue;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.elnoren.catalogue.fetchInfo.TMDBSearchAsync;
import ca.elnoren.catalogue.fetchInfo.TVDBSearchAsync;
import ca.elnoren.catalogue.model.Entity;

import java.util.ArrayList;
import java.util.List;

public class AddMovieListFragment extends ListFragment
{
	/**
	 * Called when the search finishes. A null or failed result still hides the spinner and shows
	 * the empty text; results hide it.
	 */
	private void addEntities(List<Entity> entities) {
    	try {
	    	for (Entity e : entities)
	    		((ArrayAdapter<Entity>)this.getListAdapter()).add(e);
    	} catch (Exception exception) {
    		// Failures while adding results are ignored
    	}
    	
    	// Remove the spinner now that we're ready to get input
    	View v = this.getView();
    	// getView returns null when the fragment has no view, for instance if the result arrives
    	// after it is destroyed; the UI update is then skipped.
    	if (v != null) {
    		View progress = v.findViewById(R.id.progress);
    		if (progress != null) {
    			progress.setVisibility(View.GONE);
    		}
    		View empty = v.findViewById(R.id.textEmpty);
    		if (empty != null) {
    			// The message shows only when nothing was added.
    			empty.setVisibility(this.getListAdapter().isEmpty() ? View.VISIBLE : View.GONE);
    			((TextView) empty).setText("No Results");
    		}
    	}
    }
	
	static AddMovieListFragment newQuery(String query, String barcode, String language, boolean isMovie) {
		AddMovieListFragment f = new AddMovieListFragment();

        Bundle args = new Bundle();
        args.putString("query", query);
		args.putString("language", language);
        args.putBoolean("isMovie", isMovie);
        // The barcode is left out when null, so getString later returns null for it.
        if (barcode != null)
        	args.putString("barcode", barcode);
        f.setArguments(args);

        return f;
	}
	
	public String getLanguage() {
		return this.getArguments().getString("language");
	}
	
	public String getQuery() {
		return this.getArguments().getString("query");
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The adapter must exist before the search starts, since addEntities casts and fills it.
		this.setListAdapter(new MovieAdapter(this.getActivity(), R.layout.list_item, new ArrayList<Entity>()));
		
		String query = this.getArguments().getString("query");
		if (this.getArguments().getBoolean("isMovie")) {
			CatalogueApplication.ExecuteOnThreadPool(new TMDBSearchAsync(this.getActivity(), this.getLanguage()){
				@Override protected void onPostExecute(List<Entity> result) {
			    	addEntities(result);
			    }
			}, query);
		} else {
			CatalogueApplication.ExecuteOnThreadPool(new TVDBSearchAsync(this.getLanguage()){
				@Override protected void onPostExecute(List<Entity> result) {
			    	addEntities(result);
			    }
			}, query);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
		// The inflated layout supplies the progress spinner and empty-text views that addEntities
		// looks up.
		View v = inflater.inflate(R.layout.list_view, null);
		return v;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Entity entity = (Entity) l.getItemAtPosition(position);
		Bundle args = this.getArguments();
		GatherInfoAndAddEntity infoAndAdd = new GatherInfoAndAddEntity(null, this.getActivity(), false);
		
		Log.d("ADDING", this.getLanguage());
		
		// Passes the tapped result's TMDB and TVDB ids with the barcode and language from the
		// arguments.
		infoAndAdd.start(args.getString("barcode"), entity.tmdbId, entity.tvdbId, null, -1, this.getLanguage());
	}
}
