/*
 * Holds app-wide state created when the process starts: poster widths scaled to the screen, the
 * image loader, a TMDb client built on first use and a cached parse of the stored TMDb
 * configuration. onCreate sets the widths and starts InitAsync, which runs concurrently; getPoster
 * reads whatever configuration JSON sits in the "tmdbDefaults" preferences at call time, so
 * built-in defaults apply until one is stored. The TMDb calls block on the network and must be
 * made off the main thread.
 */
package ca.elnoren.catalogue;

import android.app.Application;
import android.os.AsyncTask;

import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.EntityType;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.omertron.themoviedbapi.MovieDbException;
import com.omertron.themoviedbapi.TheMovieDbApi;
import com.omertron.themoviedbapi.model.TmdbConfiguration;
import com.omertron.themoviedbapi.model.Trailer;
import com.omertron.themoviedbapi.tools.ApiUrl;
import com.omertron.themoviedbapi.tools.WebBrowser;
import com.omertron.themoviedbapi.wrapper.WrapperMovieCasts;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The application: the shared JSON mapper, the TMDb client, poster URLs and the image loader.
 * Starting it fetches the TMDb configuration (InitAsync) that poster URLs are built from.
 */
public class CatalogueApplication extends Application {
	/**
	 * One shared Jackson mapper, used here for the casts and the configuration and by the sync
	 * code to write catalogue lines.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	/** App version, kept in prefs "version" to spot an upgrade. */
	public static int version = 1;
	/** Header version of catalogue files written now; older files are upgraded. */
	public static int latestFileVersion = 2;

	public int smallPosterWidth;
	public int largePosterWidth;
	private TheMovieDbApi movieApi;
	private ImageLoader imageLoader;
	/** The stored TMDb configuration as last parsed, and its JSON: parsed again only when InitAsync stores another. */
	private TmdbConfiguration tmdbConfiguration;
	private String tmdbConfigurationJson;

	@SafeVarargs
	public static <P> void ExecuteOnThreadPool(AsyncTask<P, ?, ?> task, P... params) {
		// The default executor runs tasks one at a time; searches may run alongside other tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		float density = getResources().getDisplayMetrics().density;
		// dp widths rounded to pixels; at density 1.5 the small width is 138 and the large one
		// 277.5, which rounds to 278.
		smallPosterWidth = Math.round(92 * density);
		largePosterWidth = Math.round(185 * density);
		imageLoader = new ImageLoader(this);
		// Started on AsyncTask's default executor; nothing here waits for it, so early poster URLs
		// use the defaults.
		new InitAsync().execute(this);
	}

	/**
	 * Made on first use, off the main thread: the library fetches the configuration when built.
	 * A failure there is thrown unchecked and the next call tries again.
	 */
	public synchronized TheMovieDbApi getMovieApi() {
		// synchronized so two background threads cannot both build a client at once.
		if (movieApi == null) {
			try {
				movieApi = new TheMovieDbApi(getString(R.string.tmdb_api_key));
			} catch (MovieDbException e) {
				throw new IllegalStateException(e);
			}
		}
		return movieApi;
	}

	public List<Trailer> getMovieTrailers(Entity e) throws MovieDbException {
		return getMovieApi().getMovieTrailers(e.tmdbId, null).getResults();
	}

	/** The library merges cast and crew into one list, so the casts call is made here to keep them apart. */
	public WrapperMovieCasts getMoviePersonCasts(Entity e) throws MovieDbException, IOException {
		// Builds the casts URL for the entity's tmdbId, reads the raw response with WebBrowser and
		// maps it with the shared mapper; network and parse errors reach the caller.
		ApiUrl url = new ApiUrl(getString(R.string.tmdb_api_key), "movie/", "/casts");
		url.addArgument(ApiUrl.PARAM_ID, e.tmdbId);
		return mapper.readValue(WebBrowser.request(url.buildUrl()), WrapperMovieCasts.class);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public String getPoster(Entity e, int width) {
		return getPoster(e.posterPath, width, e.getEntityType());
	}

	/**
	 * Null for no path. Absolute URLs are kept, TV paths are TheTVDB banners, and movie paths take
	 * the stored TMDb image base with the smallest poster size at least width wide ("original"
	 * past the largest). Before InitAsync has stored a configuration, TMDb's usual base and sizes.
	 */
	public String getPoster(String path, int width, EntityType type) {
		// A null or empty path gives no poster.
		if (path == null || path.length() == 0) return null;
		if (path.startsWith("http://") || path.startsWith("https://")) return path;
		if (type == EntityType.TV) return "https://www.thetvdb.com/banners/" + path;

		String base = "http://image.tmdb.org/t/p/";
		List<String> sizes = Arrays.asList("w92", "w154", "w185", "w342", "w500", "w780", "original");
		String json = getSharedPreferences("tmdbDefaults", MODE_PRIVATE).getString("configuration", null);
		// Parses again only when the stored JSON differs from the last parsed copy, so a bind per
		// row costs one preference read and a string compare.
		if (json != null && !json.equals(tmdbConfigurationJson)) {
			try {
				tmdbConfiguration = mapper.readValue(json, TmdbConfiguration.class);
				tmdbConfigurationJson = json;
			} catch (IOException ex) {
				// Bad stored JSON clears the cache so the defaults below apply; because
				// tmdbConfigurationJson stays null, the parse is tried again on every call.
				tmdbConfiguration = null;
				tmdbConfigurationJson = null;
				ex.printStackTrace();
			}
		}
		// Checking json too keeps a configuration parsed earlier from being used once the
		// preference has been removed.
		if (json != null && tmdbConfiguration != null) {
			base = tmdbConfiguration.getBaseUrl();
			sizes = tmdbConfiguration.getPosterSizes();
		}
		// Starts from the last size, which is "original" in the defaults, for widths past every
		// "w" size.
		String size = sizes.get(sizes.size() - 1);
		for (String s : sizes) {
			// Sizes without a leading "w", such as "original", are skipped; for width 184, w92 is
			// too small and w185 is the first at least 184 wide, giving base + "w185" + path.
			if (s.startsWith("w") && Integer.parseInt(s.substring(1)) >= width) {
				size = s;
				break;
			}
		}
		return base + size + path;
	}
}
