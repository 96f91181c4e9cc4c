/*
 * Lets the user pick a new poster for one movie from the artwork that TheMovieDb holds for it.
 * newInstance stores the movie id in the fragment arguments, and onCreateView builds a two-column
 * grid and starts a background task that fetches the poster file paths with getPosters. When the
 * task returns, the paths are wrapped in MyAdapter. Tapping a cell sends its path back through
 * posterSelected to the parent ShowFragment and closes the dialog.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.elnoren.catalogue.model.EntityType;

import com.omertron.themoviedbapi.MovieDbException;
import com.omertron.themoviedbapi.TheMovieDbApi;
import com.omertron.themoviedbapi.model.Artwork;
import com.omertron.themoviedbapi.model.ArtworkType;
import com.omertron.themoviedbapi.results.TmdbResultsList;

import java.util.ArrayList;
import java.util.List;

public class PosterDialog extends DialogFragment {

	/**
	 * The id is a TheMovieDb movie id, which getPosters reads back; keeping it in the arguments
	 * rather than a field lets it survive fragment recreation.
	 */
	public static PosterDialog newInstance(int id){
		PosterDialog pd = new PosterDialog();
		Bundle args = new Bundle();
		args.putInt("id",id);
		pd.setArguments(args);
		return pd;
	}

	/**
	 * Set in onCreateView before the loader can deliver its result, because onPostExecute runs on
	 * the main thread only after onCreateView has returned.
	 */
	RecyclerView mRecyclerView;

	private CatalogueFragment getCatalogueFragment() {
		return (CatalogueFragment)getParentFragment().getParentFragment();
	}
	/**
	 * Shows one ImageView per poster path and reports taps to the owning dialog.
	 */
	private static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
		private List<String> mDataset;
		private CatalogueApplication app;
		private PosterDialog dialog;

		// Provide a reference to the views for each data item
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			// each data item is just a string in this case
			public String poster;
			public ImageView mImageView;
			/**
			 * The listener reads the holder's poster at click time, so a recycled holder reports
			 * whatever path onBindViewHolder last gave it.
			 */
			public ViewHolder(ImageView v) {
				super(v);
				mImageView = v;
				mImageView.setOnClickListener(this);
			}
			@Override
			public void onClick(View view) {
				dialog.posterSelected(poster);
			}
		}

		public MyAdapter(List<String> myDataset, CatalogueApplication app, PosterDialog dialog) {
			mDataset = myDataset;
			this.app = app;
			this.dialog = dialog;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
													   int viewType) {
			// create a new view
			final ImageView mImageView = new ImageView(parent.getContext());

			// A fixed minimum size keeps each grid cell visible before its image arrives.
			mImageView.setMinimumWidth(200);
			mImageView.setMinimumHeight(350);

			return new ViewHolder(mImageView);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.poster = mDataset.get(position);
			// The path is resolved to a URL at size 200; when getPoster returns null, the
			// ImageView is left as it is.
			String rel_url = app.getPoster(mDataset.get(position),200,EntityType.MOVIE);
			if(rel_url != null){
				app.getImageLoader().DisplayImage(rel_url, holder.mImageView,app.largePosterWidth);
			}

		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return mDataset.size();
		}
	}
	/**
	 * Runs on the background thread and makes a blocking network call. A MovieDbException is
	 * printed and gives an empty list, so the grid shows nothing instead of failing. Only artwork
	 * of type POSTER is kept.
	 */
	private List<String> getPosters(){
		int id = getArguments().getInt("id");

		TheMovieDbApi tmdb = ((CatalogueApplication)getActivity().getApplication()).getMovieApi();

		// Get all the information
		TmdbResultsList<Artwork> images = null;
		try {
			images = tmdb.getMovieImages(id, null);
		} catch (MovieDbException e) {
			e.printStackTrace();
		}

		List<String> posters = new ArrayList<>();
		if(images != null) {
			for (Artwork image : images.getResults()) {
				if (image.getArtworkType().equals(ArtworkType.POSTER))
					posters.add(image.getFilePath());
			}
		}
		return posters;
	}

	/**
	 * The immediate parent must be a ShowFragment, or this cast throws.
	 */
	private void posterSelected(String poster) {
		((ShowFragment) getParentFragment()).changePoster(poster);
		getDialog().cancel();
	}

	public Context getDialogContext() {
		// Before Lollipop, the activity is wrapped in DialogTheme so the grid gets the dialog
		// styling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getActivity();
		} else {
			return new ContextThemeWrapper(getActivity(), R.style.DialogTheme);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);


		// Load the posters in the background
		new AsyncTask<Void,Void,List<String>>(){

			@Override
			protected List<String> doInBackground(Void... params) {
				// Skips the network call if the fragment has already been detached from its
				// activity.
				return getActivity() == null ? null : getPosters();
			}

			@Override
			protected void onPostExecute(List<String> posters) {
				super.onPostExecute(posters);
				// The dialog may have been closed meanwhile; doInBackground checks the same.
				if (getActivity() == null) return;
				CatalogueApplication app = (CatalogueApplication)getActivity().getApplication();
				RecyclerView.Adapter adapter = new MyAdapter(posters,app,PosterDialog.this);
				mRecyclerView.setAdapter(adapter);
			}
		}.execute();

		// The layout's root view is the RecyclerView itself, which is why it is cast directly
		// below.
		View v = inflater.inflate(R.layout.poster_dialog, null);

		getDialog().setTitle("Choose Cover");
		mRecyclerView = (RecyclerView)v;
		GridLayoutManager ll = new GridLayoutManager(getDialogContext(),2);
		mRecyclerView.setLayoutManager(ll);

		return v;
	}

}
