/*
 * Fetches movie details from TMDB and TV series details from TVDB in the background, and
 * coordinates early prefetches with later add requests for the same title and language. start runs
 * an AsyncTask that dispatches on the Bundle's action to the add or prefetch methods, then passes
 * any non-null list to the parent's taskResults on the UI thread. The movie and TV tables, each
 * guarded by its own lock, keep a PrefetchStatus per key. A prefetch marks its entry STARTED and
 * stores its result as FINISHED. An add either takes a FINISHED result, marks a running fetch as
 * ADD so that fetch returns the entity instead, or starts the fetch itself.
 */
package ca.elnoren.catalogue;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ca.elnoren.catalogue.fetchInfo.TVDBActorsXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBBannerXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBFullXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBSeasonsXmlParser;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.Format;

import com.google.api.client.util.IOUtils;
import com.omertron.themoviedbapi.model.PersonCast;
import com.omertron.themoviedbapi.model.PersonCrew;
import com.omertron.themoviedbapi.model.Trailer;
import com.omertron.themoviedbapi.wrapper.WrapperMovieCasts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddMovieAsyncTask {
	private static String TAG = "AddMovieAsyncTask";
	private GatherInfoAndAddEntity parent;
	private CatalogueApplication application;
	
	/**
	 * Lifecycle of a table entry. NOTSTARTED is treated like a missing entry. STARTED means a
	 * prefetch is fetching with no add waiting. FINISHED holds a cached result. ADD means an add
	 * request is waiting, so the fetch that completes applies its format and barcode, removes the
	 * entry and returns the entity.
	 */
	enum PrefetchStatus {
		NOTSTARTED, STARTED, FINISHED, ADD
	}
	
	/**
	 * Per-key state for a TV series: the fetched entity plus the per-season banner paths and air
	 * dates that addSeasons needs, and the format, barcode and season numbers recorded by an add
	 * request.
	 */
	class PrefetchEntryTV {
		Entity entity;
		Map<Integer, String> banners;
		Vector<Date> releaseDates;
		PrefetchStatus status;
		Format format;
		String barcode;
		int[] seasons;
		public PrefetchEntryTV() {
			this.entity = null;
			this.banners = null;
			this.releaseDates = null;
			this.status = PrefetchStatus.NOTSTARTED;
			this.barcode = null;
		}
	}
	
	/**
	 * Movie counterpart of PrefetchEntryTV, with no season data since a movie becomes a single
	 * entity.
	 */
	class PrefetchEntryMovie {
		Entity entity;
		PrefetchStatus status;
		Format format;
		String barcode;
		public PrefetchEntryMovie() {
			this.entity = null;
			this.status = PrefetchStatus.NOTSTARTED;
			this.barcode = null;
		}
	}
	
	/**
	 * Table key pairing an id with a language, so the same title fetched in two languages gets
	 * separate entries.
	 */
	class IdLangKey {
		private String id;
		private String language;
		public IdLangKey(String id, String language) {
			this.id = id;
			this.language = language;
		}
		@Override
		public boolean equals(Object o) {
			// Null-safe field comparison: two keys are equal when their ids and their languages
			// are each equal or both null.
			return ((this == o) || 
					(o instanceof IdLangKey) && 
					(this.id == null ? ((IdLangKey)o).id == null : this.id.equals(((IdLangKey) o).id)) &&
					(this.language == null ? ((IdLangKey)o).language == null : this.language.equals(((IdLangKey) o).language))
					);
		}
		
		@Override
		public int hashCode() {
			// Hashes the joined text, so id "123" with language "en" gives the hash of "123#en".
			// Equal keys build equal strings, which keeps this consistent with equals, and a null
			// part joins as "null".
			return (this.id + "#" + this.language).hashCode();
		}
	}
	
	/**
	 * Each lock guards only its own table. Every read and write of a table happens inside a
	 * synchronized block on its lock, while network calls run outside those blocks.
	 */
	private Object movieLock = new Object();
	private Object tvLock = new Object();
	private Map<IdLangKey, PrefetchEntryTV> prefetchTVTable = new HashMap<IdLangKey, PrefetchEntryTV>();
	private Map<IdLangKey, PrefetchEntryMovie> prefetchMovieTable = new HashMap<IdLangKey, PrefetchEntryMovie>();
	
	public AddMovieAsyncTask(GatherInfoAndAddEntity parent, CatalogueApplication application) {
		this.parent = parent;
		this.application = application;
	}
	
	/**
	 * Expands one series entity into one clone per requested season, and returns null for a null
	 * or empty season array. Banners are looked up by season number and air dates by position, so
	 * season s reads releaseDates[s-1]. With seasons {0, 2} and three dates, season 0 keeps the
	 * series date and season 2 takes the second date.
	 */
	private List<Entity> addSeasons(Entity e, Map<Integer, String> banners, Vector<Date> releaseDates, int[] seasons) {
		if (seasons == null || seasons.length < 1) return null;
		List<Entity> entities = new ArrayList<Entity>();

		for (int s : seasons) {
			try {
				// Cloning leaves the shared series entity unchanged; a season whose clone throws
				// is left out of the list.
				Entity e2 = e.clone();
				e2.season = s;
				if (banners != null && banners.containsKey(s)) {
					e2.posterPath = banners.get(s);
				}
				if (releaseDates != null && s >= 1 && s <= releaseDates.size()) {
					Date airDate = releaseDates.get(s - 1);
					if (airDate != null) {
						e2.releaseDate = airDate;
					}
				}
				entities.add(e2);
			} catch (Exception d) {

			}
		}		
		
		return entities;
	}
	
	/**
	 * Adds a series, returning its season entities when they are ready now and null when a running
	 * fetch will deliver them instead.
	 */
	private List<Entity> addTVFromTvdbId(String tvdbId, int[] seasons, Format format, String language, String barcode) {
		boolean needFetch = false;
		
		IdLangKey ikey = new IdLangKey(tvdbId, language);
		
		synchronized (this.tvLock) {
			// No entry, or one still NOTSTARTED, means no fetch is running, so the add is recorded
			// and the fetch happens here.
			if (!(this.prefetchTVTable.containsKey(ikey) && 
				  this.prefetchTVTable.get(ikey).status != PrefetchStatus.NOTSTARTED)) {
				PrefetchEntryTV pf = new PrefetchEntryTV();
				pf.status = PrefetchStatus.ADD;
				pf.format = format;
				pf.barcode = barcode;
				pf.seasons = seasons;
				this.prefetchTVTable.put(ikey, pf);
				needFetch = true;
				Log.d(TAG, "Adding TV Show");
			} else {
				PrefetchEntryTV pf = this.prefetchTVTable.get(ikey);
				// A finished prefetch is used directly; the entry stays in the table, and the new
				// format and barcode are written into its entity.
				if (pf.status == PrefetchStatus.FINISHED) {
					Entity entity = pf.entity;
					entity.format = format;
					entity.barcode = barcode;
					Log.d(TAG, "Adding prefetched TV Show");
					return this.addSeasons(entity, pf.banners, pf.releaseDates, seasons);
				} else {
					// A fetch is still running (STARTED or an earlier ADD). Marking it ADD makes
					// that fetch return the seasons to its own task, overwriting any earlier
					// format, barcode and seasons.
					pf.status = PrefetchStatus.ADD;
					pf.format = format;
					pf.barcode = barcode;
					pf.seasons = seasons;
					Log.d(TAG, "Waiting for prefetched TV Show");
				}
			}
		}
		
		// The entry is now ADD, so prefetchTVFromTvdbId performs the fetch and returns the
		// seasons.
		return (needFetch ? this.prefetchTVFromTvdbId(tvdbId, language) : null);
	}
	
	/**
	 * Fetches a movie unless a fetch is already running or done. It returns the entity only when
	 * an add request was waiting on this key; otherwise it caches the result as FINISHED and
	 * returns null.
	 */
	private Entity prefetchMovieFromTmdbId(int tmdbId, String language) {
		Entity entity = null;
		
		boolean needFetch = false; 
		IdLangKey ikey = new IdLangKey(Integer.toString(tmdbId), language);
		
		synchronized (this.movieLock) {
			if (!this.prefetchMovieTable.containsKey(ikey)) {
				PrefetchEntryMovie pf = new PrefetchEntryMovie();
				pf.status = PrefetchStatus.STARTED;
				this.prefetchMovieTable.put(ikey,  pf);
				needFetch = true;
			} else {
				PrefetchEntryMovie pf = this.prefetchMovieTable.get(ikey);
				if (pf.status == PrefetchStatus.NOTSTARTED) {
					pf.status = PrefetchStatus.STARTED;
					needFetch = true;
				} else if (pf.status == PrefetchStatus.ADD) {
					needFetch = true;
				}
			}
		}
		
		if (!needFetch) {
			return null;
		}
		
		Log.d(TAG, "Prefetching movie");
		
		try {
			// Info, trailers and casts come from the application's API helpers; any exception
			// along the way leaves entity null.
			Entity fetched = Entity.fromTmdb(application.getMovieApi().getMovieInfo(tmdbId, language));
			List<Trailer> trailers = application.getMovieTrailers(fetched);
			WrapperMovieCasts wmc = application.getMoviePersonCasts(fetched);
			List<PersonCast> cast = wmc.getCast();
			fetched.trailers = trailers;
			fetched.cast = cast;

			List<PersonCrew> crews = wmc.getCrew();
			// Only crew in the Writing or Directing departments is kept, compared ignoring case.
			List<PersonCrew> crew = new ArrayList<PersonCrew>();
			if (crews != null) {
				for (PersonCrew c : crews) {
					if (c.getDepartment().equalsIgnoreCase("Writing") || 
						c.getDepartment().equalsIgnoreCase("Directing")) {
						crew.add(c);
					}
				}
			}
			
			fetched.crew = crew;
			
			entity = fetched;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		if (entity != null) {
			synchronized (this.movieLock) {
				PrefetchEntryMovie pf = this.prefetchMovieTable.get(ikey);
				// If the entry was removed meanwhile, the result is dropped and null is returned.
				if (pf != null) {
					// An add arrived during the fetch, so its format and barcode are applied and
					// the entry is removed, leaving a later request to fetch afresh.
					if (pf.status == PrefetchStatus.ADD) {
						entity.format = pf.format;
						entity.barcode = pf.barcode;
						this.prefetchMovieTable.remove(ikey);
						return entity;
					} else {
						pf.entity = entity;
						pf.status = PrefetchStatus.FINISHED;
					}
				}
			}
		} else {
			// A failed fetch drops the entry, so the next request fetches again.
			synchronized (this.movieLock) {
				this.prefetchMovieTable.remove(ikey);
			}
		}

		return null;
	}
	
	/**
	 * TV counterpart of prefetchMovieFromTmdbId with the same claim rules, but it makes up to
	 * three TVDB requests and returns season entities for a waiting add.
	 */
	private List<Entity> prefetchTVFromTvdbId(String tvdbId, String language) {
		Entity entity = null;
		Map<Integer, String> banners = null;
		
		boolean needFetch = false; 
		IdLangKey ikey = new IdLangKey(tvdbId, language);
		
		synchronized (this.tvLock) {
			if (!this.prefetchTVTable.containsKey(ikey)) {
				PrefetchEntryTV pf = new PrefetchEntryTV();
				pf.status = PrefetchStatus.STARTED;
				this.prefetchTVTable.put(ikey,  pf);
				needFetch = true;
			} else {
				PrefetchEntryTV pf = this.prefetchTVTable.get(ikey);
				if (pf.status == PrefetchStatus.NOTSTARTED) {
					pf.status = PrefetchStatus.STARTED;
					needFetch = true;
				} else if (pf.status == PrefetchStatus.ADD) {
					needFetch = true;
				}
				
			}
		}
		
		if (!needFetch) {
			return null;
		}
		
		Log.d(TAG, "Prefetching TV Show");
		
		List<Entity> entities = null;
		Vector<Date> releaseDates = null;
		
		/* Get TVDB info and season dates */
		InputStream in = null;
		try {
			// The full series record in the requested language yields both the series entity and
			// the per-season dates.
			URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + tvdbId + "/all/" + language + ".xml");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Each TVDB request here waits at most 15 seconds to connect and 10 seconds per read.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			
			//get all info	  
			in = conn.getInputStream();
			// Fully buffer the input buffer before sending it to the next parser
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			IOUtils.copy(in, b);
			byte[] byteArray = b.toByteArray();
			// Each parser gets its own stream over the same bytes, since the network stream can
			// only be read once.
			entities = new TVDBFullXmlParser().parse(new ByteArrayInputStream(byteArray));
			// Get season date info
			releaseDates = new TVDBSeasonsXmlParser().parse(new ByteArrayInputStream(byteArray));
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			try {
				if (in != null) 
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Actors and banners are requested only when the series parse produced an entity, and the
		// first parsed entity is taken as the series.
		if (entities != null && entities.size() > 0) {
			entity = entities.get(0);
			
			/* Get the cast/actors */
			try {
				// The actor and banner requests carry no language. A failure here leaves the cast
				// unset but keeps the series.
				URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + tvdbId + "/actors.xml");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				
				// parse the inputstream
				in = conn.getInputStream();
				entity.cast = new TVDBActorsXmlParser().parse(in);
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally
			{
				try {
					if (in != null) 
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			/* Get banners */
			try {
				URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + tvdbId + "/banners.xml");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				
				// parse the inputstream
				in = conn.getInputStream();
				// Banners map season numbers to poster paths for addSeasons. On failure banners
				// stays null, and each season keeps the series poster.
				banners = new TVDBBannerXmlParser().parse(in);
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally
			{
				try {
					if (in != null) 
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (entity != null) {
			synchronized (this.tvLock) {
				PrefetchEntryTV pf = this.prefetchTVTable.get(ikey);
				if (pf != null) {
					// As with movies, a waiting add takes the result, here as season entities
					// built from its stored season numbers.
					if (pf.status == PrefetchStatus.ADD) {
						entity.format = pf.format;
						entity.barcode = pf.barcode;
						this.prefetchTVTable.remove(ikey);
						return this.addSeasons(entity, banners, releaseDates, pf.seasons);
					} else {
						pf.entity = entity;
						pf.status = PrefetchStatus.FINISHED;
						pf.banners = banners;
						pf.releaseDates = releaseDates;
					}
				}
			}
		} else {
			// No series entity, so the entry is dropped and a later request fetches again,
			// matching the movie path.
			synchronized (this.tvLock) {
				this.prefetchTVTable.remove(ikey);
			}
		}

		return null;
	}
	
	
	
	/**
	 * Public entry for adding a movie, with the same claim rules as addTVFromTvdbId. It returns
	 * the entity at once when a prefetch has finished and fetches it here when no fetch is
	 * running. It returns null when a running fetch will hand the entity to its own task.
	 */
	public Entity addMovieFromTmdbId(Integer tmdbId, Format format, String language, String barcode) {
		Entity entity = null;
		
		boolean needFetch = false;
		IdLangKey ikey = new IdLangKey(Integer.toString(tmdbId), language);
		
		synchronized (this.movieLock) {
			if (!(this.prefetchMovieTable.containsKey(ikey) && 
				  this.prefetchMovieTable.get(ikey).status != PrefetchStatus.NOTSTARTED)) {
				PrefetchEntryMovie pf = new PrefetchEntryMovie();
				pf.status = PrefetchStatus.ADD;
				pf.format = format;
				pf.barcode = barcode;
				this.prefetchMovieTable.put(ikey, pf);
				needFetch = true;
				Log.d(TAG, "Adding movie");
			} else {
				PrefetchEntryMovie pf = this.prefetchMovieTable.get(ikey);
				if (pf.status == PrefetchStatus.FINISHED) {
					entity = pf.entity;
					entity.format = format;
					entity.barcode = barcode;
					Log.d(TAG, "Adding prefetched movie");
				} else {
					pf.status = PrefetchStatus.ADD;
					pf.format = format;
					pf.barcode = barcode;
					Log.d(TAG, "Waiting for prefetched movie");
				}
			}
		}

		// entity is set only on the FINISHED path, and needFetch only when this call recorded the
		// ADD entry.
		return (entity != null ? entity : (needFetch ? this.prefetchMovieFromTmdbId(tmdbId, language) : null));
	}
	
	/**
	 * Runs one background task for the given arguments. The action selects the work, id is an int
	 * for movies and a string for TV, and language defaults to "en".
	 */
	public void start(Bundle arguments) {
		AsyncTask<Bundle, Void, List<Entity>> task = new AsyncTask<Bundle, Void, List<Entity>>() {
		    protected List<Entity> doInBackground(final Bundle... bundle) {
		    	List<Entity> entities = null;
		    	// Movie actions fall through to the next bundle on a null result, while TV actions
		    	// return at once.
		    	for (Bundle args : bundle) {
			    	String action = args.getString("action");
			    	if (action.equals("addMovieFromTmdbId")) {
			    		int id = args.getInt("id");
			    		String f = args.getString("format");
			    		Format format = null;
			    		if (f != null) {
			    			// Format names must match a Format constant exactly, since valueOf
			    			// throws otherwise.
			    			format = Format.valueOf(f);
			    		}
			    		String language = args.getString("language");
			    		if (language == null) language = "en";
			    		String barcode = args.getString("barcode");
			    		
						Entity e = addMovieFromTmdbId(id, format, language, barcode);
						if (e != null) {
							entities = new ArrayList<Entity>();
							entities.add(e);
							return entities;
						}
			    	} else if (action.equals("prefetchMovieFromTmdbId")) {
			    		int id = args.getInt("id");
			    		String language = args.getString("language");
			    		if (language == null) language = "en";
			    		
			    		Entity e = prefetchMovieFromTmdbId(id, language);
			    		if (e != null) {
							entities = new ArrayList<Entity>();
							entities.add(e);
							return entities;
						}
			    	} else if (action.equals("addTVFromTvdbId")) {
			    		String id = args.getString("id");
			    		String f = args.getString("format");
			    		// Season numbers come as an int array; a null or empty array yields no
			    		// entities.
			    		int[] seasons = args.getIntArray("seasons");
			    		Format format = null;
			    		if (f != null) {
			    			format = Format.valueOf(f);
			    		}
			    		String language = args.getString("language");
			    		if (language == null) language = "en";
			    		String barcode = args.getString("barcode");
			    		
			    		return addTVFromTvdbId(id, seasons, format, language, barcode);
			    		
			    	} else if (action.equals("prefetchTVFromTvdbId")) {
			    		String id = args.getString("id");
			    		String language = args.getString("language");
			    		if (language == null) language = "en";

			    		return prefetchTVFromTvdbId(id, language);
			    	}
		    	}
		    	
		    	return entities;
		    }

		    // Runs on the UI thread. A null list, from waiting on another fetch or a failure, is
		    // not reported to the parent.
		    protected void onPostExecute(final List<Entity> entities) {
		    	if (entities != null)
		    		parent.taskResults(entities);
		    }
		};
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used to
		// let a prefetch and a later add run at the same time; that overlap is what the ADD
		// handoff handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
		else
			task.execute(arguments);
	}
}
