/*
 * Runs catalogue imports and catalogue file upgrades on a background worker thread, choosing the
 * work by the action of each incoming intent. For "import", rows are read from a delimited file
 * through column mappings into string maps. Each row is then enriched from TheMovieDb or TheTVDB,
 * and the results are written into a Drive file as one JSON header line followed by one JSON line
 * per entity. For "upgrade", an existing Drive file is read back, movie entries may be refreshed
 * with companies and writing or directing crew, and the file is rewritten under the latest header
 * version. Import progress reaches the UI through local broadcasts and shared preferences, and
 * both paths run under the same foreground notification.
 */
package ca.elnoren.catalogue;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import ca.elnoren.catalogue.fetchInfo.TVDBActorsXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBBannerXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBBaseXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBFullXmlParser;
import ca.elnoren.catalogue.fetchInfo.TVDBSeasonsXmlParser;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.EntityType;
import ca.elnoren.catalogue.model.FileHeader;
import ca.elnoren.catalogue.model.Format;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.api.client.util.IOUtils;
import com.omertron.themoviedbapi.TheMovieDbApi;
import com.omertron.themoviedbapi.model.MovieDb;
import com.omertron.themoviedbapi.model.PersonCrew;
import com.omertron.themoviedbapi.wrapper.WrapperMovieCasts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the blocking
 * Drive connects, awaits and HTTP calls below stay off the main thread.
 */
public class TouchDBService extends IntentService {

	private static String TAG = "SERVICE";
	
	/**
	 * Import and upgrade share this id, so each one's notification replaces the other's rather
	 * than stacking.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 11;

	/**
	 * Writes headers and entities; upgradeFile reads through the application's shared mapper
	 * instead.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Monitor that finishedWork signals, waking any thread waiting on it once an import ends
	 * early.
	 */
	private Object lock = new Object();

	public TouchDBService() {
		super("TouchDBService");
	}

	
	/**
	 * Leaves the foreground state, which removes the notification, and then wakes every waiter on
	 * lock.
	 */
	private void finishedWork() {
		stopForeground(true);
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	
	/**
	 * Resolves each row map to an Entity and broadcasts progress after every row. After all rows
	 * are done, it opens the Drive file named by fileId and writes a version 1 header plus the
	 * resolved entities. If the Drive connection fails, no row is processed and nothing is
	 * written.
	 */
	private void importMovies(String accountName, String fileId, List<Map<String, String>> movies) {
		Log.d(TAG, "Importing movies: " + movies.size());
		
		GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).useDefaultAccount().build();
			
		ConnectionResult result = mGoogleApiClient.blockingConnect();
		if (result.isSuccess()) {
		
		// Entities are held in memory and written in one pass after the loop, once the Drive file
		// is open.
		final List<JsonNode> modifiedMovies = new ArrayList<JsonNode>();

		// Parses the added column; a value that does not fit this pattern falls back to the
		// current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// If any row carries an IMDb id, the whole file is treated as IMDb-keyed: rows without one
		// skip the title search below and drop to the fallback entity built from their own
		// columns.
		boolean hasImdb = false;
		for (Map<String, String> movie : movies) {
			String i = movie.get("imdbid");
			if ((i != null) && (i.length() > 0)) {
				hasImdb = true; 
				break; 
			};
		}
		// Counts every row, resolved or not, to give the row number in each progress broadcast.
		int i = 0;
		int successes = 0;
		int errors = 0;
		
		for (Map<String, String> movie : movies) {
			String imdbId = movie.get("imdbid");
			CatalogueApplication app = (CatalogueApplication)getApplicationContext();
			TheMovieDbApi api = app.getMovieApi();
			MovieDb m = null;
			String title = movie.get("title");
			String year = movie.get("year");
			String added = movie.get("added");
			String overview = movie.get("overview");
			String format = movie.get("format");
			String poster = movie.get("poster");
			String rating = movie.get("rating");
			String barcode = movie.get("barcode");
			String comment = movie.get("comment");
			// A title containing ": Season ", e.g. "Show: Season 2", marks one season of a series,
			// which is looked up on TheTVDB instead of TheMovieDb.
			boolean fakeTv = false;
			if (title != null) {
				fakeTv = title.contains(": Season ");
			}

			if ((imdbId != null && imdbId.length() != 0) || hasImdb || fakeTv) {
				// TV rows never use TheMovieDb even when they have an IMDb id; a failed lookup
				// just leaves m null.
				if (imdbId != null && imdbId.length() > 0 && !fakeTv) {
					try {
						m = api.getMovieInfoImdb(imdbId, "en");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				// Search by title and year.
				try {
					if (title != null && title.length() > 0) {
						List<MovieDb> results = api.searchMovie(title, 0, "en", false, 0).getResults();
						if (results.size() > 0) {
							// y keeps -1 and hasDate stays false when the year column is missing
							// or not an integer, so then only titles are compared.
							boolean hasDate = false;
							int y = -1;
							if (year != null) {
								try {
									y = Integer.parseInt(year);
									hasDate = true;
								} catch (Exception e) { }
							}
							// Each result whose title matches ignoring case is fetched in full,
							// and when a year was parsed its release year must be within one of
							// it. For example, 1999 accepts 1998 to 2000, since the difference
							// must be below 2. A release date that cannot be parsed leaves the
							// title match standing. The loop does not stop early, so the last
							// match wins.
							for (MovieDb res : results) {
								boolean match = (res.getTitle().toLowerCase().equals(title.toLowerCase()));
								if (match && hasDate) {
									try {
										String date = res.getReleaseDate();
										date = date.substring(0, 4);
										match = match && (Math.abs(Integer.parseInt(date) - y) < 2);
									} catch (Exception e) { }
								}
								if (match) {
									m = api.getMovieInfo(res.getId(), "en");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
			Entity entity = null;
			if (m != null) {
				try {
					entity = Entity.fromTmdb(m);
					// Trailers and credits each have their own catch, so a failure there keeps the
					// entity, just without that part.
					try {
						entity.trailers = app.getMovieTrailers(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						WrapperMovieCasts credits = app.getMoviePersonCasts(entity);
						entity.cast = credits.getCast();
						// Of the crew, only members in the Writing or Directing department,
						// compared ignoring case, are kept.
						List<PersonCrew> crew = new ArrayList<PersonCrew>();
						List<PersonCrew> fromCrew = credits.getCrew();
						if (fromCrew != null) {
							for (PersonCrew c : fromCrew) {
								if (c.getDepartment().equalsIgnoreCase("Writing") || c.getDepartment().equalsIgnoreCase("Directing")) {
									crew.add(c);
								}
							}
						}
						entity.crew = crew;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fakeTv) {
				// The season is the last space-separated word of the title, parsed as a float and
				// floored, so "Show: Season 2" gives 2. A word that is not a number leaves 0,
				// which matches no banner or season date later.
				int season = 0;
				try {
					String[] parts = title.split(" ");	
					season = (int) Math.floor(Float.parseFloat(parts[parts.length - 1]));
				} catch (Exception e) {}
				
				// The IMDb id is tried first. If it is absent or gives no entity, the part of the
				// title before the first colon is searched as the series name.
				if (imdbId != null && imdbId.length() > 0) {
					entity = tvFromImdbId(imdbId, season);
				}
				if (entity == null && title != null && title.length() > 0) {
					String[] parts = title.split(":");	
					String name = parts[0];
					entity = tvFromName(name, season);
				}
			}
			// Rows that no service resolved still become entities when they have a title. The year
			// sets the release to January 1 through the Date constructor, which counts years from
			// 1900, so 1999 is passed as 99. Rows without a title stay null and count as errors.
			if (entity == null) {
				// No luck, just create an entity based on what we have.
				if (title != null && title.length() > 0) {
					entity = new Entity();
					entity.name = title;
					try {
						entity.releaseDate = new Date(Integer.parseInt(year) - 1900, 0, 1);
					} catch (Exception e) {
					}
					if (overview != null) {
						entity.summary = overview;
					}
				}
			}
			if (entity != null) {
				// For season rows, the season number and TV type from the title override whatever
				// the lookup set.
				if (fakeTv) {
					try {
						String[] parts = title.split(" ");	
						entity.season = (int)Math.floor(Float.parseFloat(parts[parts.length - 1]));
						entity.setEntityType(EntityType.TV);
					} catch (Exception e) {
					}
				}
				if (added != null) {
					try {
						entity.dateAdded = sdf.parse(added);
					} catch (Exception e) {
						entity.dateAdded = new Date();				
					}
				} else {
					entity.dateAdded = new Date();
				}
				// A poster is accepted only when it begins with this one fixed URL prefix; any
				// other value is ignored.
				if (poster != null && poster.startsWith("http://static.moviestore.example/")) {
					entity.posterPath = poster;
				}
				if (format != null) {
					try {
						// The format must equal an enum constant name exactly; otherwise the field
						// keeps whatever the lookup gave it.
						entity.format = Format.valueOf(format);
					} catch (Exception e) {
					}
				}
				if (barcode != null) {
					entity.barcode = barcode;
				}
				if (comment != null) {
					entity.comment = comment;
				}
				if (rating != null) {
					try {
						// Rounds to the nearest integer, so 3.5 becomes 4 and 3.4 becomes 3.
						float f = Float.parseFloat(rating);
						entity.myRating = Math.round(f);
					} catch (Exception e) { }
				}
				// Every imported entity gets a fresh random id, so importing the same file twice
				// yields entries with different ids.
				entity.id = UUID.randomUUID().toString();
				modifiedMovies.add(mapper.convertValue(entity, JsonNode.class));
			}
			if (entity != null) {
				successes++;
			} else {
				errors++;
			}
			// Sent once per row with running counts. The final "done" broadcast uses the same
			// action name, so receivers tell the two apart by the done extra.
			Intent intent = new Intent("import");
			intent.putExtra("row", i);
			intent.putExtra("successes", successes);
			intent.putExtra("errors", errors);
			intent.putExtra("success", entity != null);
			intent.putExtra("total", movies.size());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			i++;
		}
		
			// The file is opened write-only, so what is written here replaces its previous
			// contents on commit.
			DriveId id = DriveId.decodeFromString(fileId);
			DriveFile dFile = Drive.DriveApi.getFile(mGoogleApiClient, id);
			DriveContentsResult contentsResult = dFile.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
			
			// When the file cannot be opened, finishedWork ends the foreground state, and no done
			// broadcast or preference is written.
			if (!contentsResult.getStatus().isSuccess()) {
				Log.d(TAG, contentsResult.getStatus().getStatusMessage());
				finishedWork();
				return;
			}
			
            DriveContents contents = contentsResult.getDriveContents();

            ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
            FileInputStream is = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            try {
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

            FileOutputStream stream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            Writer writer = new OutputStreamWriter(stream);
            
            // The first line is the JSON header with version 1, and each entity follows on its own
            // line.
            FileHeader header = new FileHeader(1);
    		try {
				writer.append(mapper.writeValueAsString(header) + "\n");
			} catch (JsonProcessingException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}

            // An entity that fails to serialize is logged and skipped while the rest are still
            // written.
            for (JsonNode doc : modifiedMovies) {
    			try {
    				String movie = mapper.writeValueAsString(doc);
    				Log.d(TAG, movie);
    				writer.append(movie + "\n");
    			} catch (JsonMappingException e) {
    				e.printStackTrace();
    			} catch (JsonGenerationException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
            
            try {
				// Closing flushes the writer's buffered text into the descriptor, which must
				// happen before the commit below hands the contents to Drive.
				writer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            
            // The commit outcome is only logged; the done broadcast and the preferences below
            // follow either way.
            Status status = contents.commit(mGoogleApiClient, null).await();
            Log.d(TAG, "Status " + (status.isSuccess() ? "Success" : "Failed") + " : " + status.getStatusMessage());

            Intent intent = new Intent("import");
        	intent.putExtra("done", true);
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        	// The outcome and counts are stored in the import preferences, so they can still be
        	// read after the service stops.
        	SharedPreferences prefs = getSharedPreferences("import", Context.MODE_PRIVATE);
        	SharedPreferences.Editor prefEditor = prefs.edit();
        	prefEditor.putBoolean("Finished", true);
        	prefEditor.putInt("successes", successes);
        	prefEditor.putInt("errors", errors);
        	prefEditor.commit();

            // Makes the imported file the current catalogue file in the config preferences.
            SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = config.edit();
        	edit.putString("currentFile", fileId);
        	edit.commit();

        	stopForeground(true);
		} else {
			// Without a connection nothing is written and no done broadcast is sent.
			Log.d(TAG, "Error connecting to GoogleApiClient");
		}
	}
	
	@SuppressWarnings("resource")
	private void importMoviesFromCSV(String accountName, String fileId, boolean hasHeader, List<ImportMapping> mappings, String filename, char delimiter) {
		Log.d(TAG, "Importing movies from csv");

		Intent notificationIntent = new Intent(this, CatalogueActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(this)
	    	.setContentIntent(pendingIntent)
	    	.setSmallIcon(R.drawable.admit_one)
	    	.setContentTitle("Importing Data")
	    	.build();
		// This notification stays up through importMovies, which leaves the foreground state when
		// it ends.
		startForeground(ONGOING_NOTIFICATION_ID, notification);

		List<Map<String, String>> movies = new ArrayList<Map<String, String>>();
		
		
		try {
			int i = 0;
			CSVReader reader = new CSVReader(new FileReader(filename), delimiter);
			String[] values = reader.readNext();
			while(values != null) {
				if (!hasHeader || i > 0) {
					Map<String, String> map = new HashMap<String, String>();
					int cols = values.length;
					if (cols > mappings.size()) {
						cols = mappings.size();
					}
					for (int col = 0; col < cols; col++) {
						ImportMapping field = mappings.get(col);
						if (field != null) {
							String key = field.getPropertyName();
							if (key != null) {
								String value = field.stringToValue(values[col]);
								if (value != null) {
									map.put(key, value);
								}
							}
						}
					}
					// A row whose values were all dropped still adds an empty map, which
					// importMovies counts as an error because it has no title.
					movies.add(map);
				}
				values = reader.readNext();
				i++;
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		importMovies(accountName, fileId, movies);
	}
    
    /**
     * Looks up a series on TheTVDB by IMDb id, using a 15 second connect timeout and a 10 second
     * read timeout. If the first hit has a TVDB id, it builds the season entity from that hit. A
     * failure or empty result returns null.
     */
    private Entity tvFromImdbId(String imdbId, int season) {
    	InputStream stream = null;
    	try {
			URL url = new URL("https://www.thetvdb.com/api/GetSeriesByRemoteID.php?imdbid=" + URLEncoder.encode(imdbId) + "&language=en");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            // Starts the query
            conn.connect();
            stream = conn.getInputStream();
            TVDBBaseXmlParser parser = new TVDBBaseXmlParser();
            List<Entity> list = parser.parse(stream);
            if (list != null && list.size() > 0 && list.get(0).tvdbId != null && list.get(0).tvdbId.length() > 0) {
            	return tvFromTvdbid(list.get(0).tvdbId, season);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }    	
    	return null;
    }
    
    /**
     * Works like tvFromImdbId but searches TheTVDB by series name; only the first hit is used.
     */
    private Entity tvFromName(String name, int season) {
    	InputStream stream = null;
    	try {
			URL url = new URL("https://www.thetvdb.com/api/GetSeries.php?seriesname=" + URLEncoder.encode(name) + "&language=en");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            // Starts the query
            conn.connect();
            stream = conn.getInputStream();
            TVDBBaseXmlParser parser = new TVDBBaseXmlParser();
            List<Entity> list = parser.parse(stream);
            if (list != null && list.size() > 0 && list.get(0).tvdbId != null && list.get(0).tvdbId.length() > 0) {
            	return tvFromTvdbid(list.get(0).tvdbId, season);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            
        }    	
    	return null;
    }
    
    /**
     * Fetches the full series record, then its actors and banners, and shapes the first entity
     * into the given season. A failed or empty series record returns null. Failures in actors or
     * banners only leave those parts out.
     */
    private Entity tvFromTvdbid(String tvdbid, int season) {
    	InputStream stream = null;
		List<Entity> entities = new ArrayList<Entity>();
		Vector<Date> seasons = new Vector<Date>();
		Map<Integer, String> posters = new HashMap<Integer, String>();
    	try {
			URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + URLEncoder.encode(tvdbid) + "/all/en.xml");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            // Starts the query
            conn.connect();
            stream = conn.getInputStream();
            
            // Buffer the response so it can be parsed twice.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            IOUtils.copy(stream, buffer);
            byte[] data2 = buffer.toByteArray();
            
            TVDBFullXmlParser parser = new TVDBFullXmlParser();
            // The parsers get two separate streams over the same buffered bytes: one reads the
            // entities and the other reads one date per season.
            entities = parser.parse(new ByteArrayInputStream(data2));
            TVDBSeasonsXmlParser parser2 = new TVDBSeasonsXmlParser();
            seasons = parser2.parse(new ByteArrayInputStream(data2));
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            
        }    	

        if (entities.size() > 0) {

        	// Only the first parsed entity is used; any others are dropped.
        	Entity result = entities.get(0);
	    	try {
				URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + URLEncoder.encode(tvdbid) + "/actors.xml");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setReadTimeout(10000);
	            conn.setConnectTimeout(15000);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
	            
	            // Starts the query
	            conn.connect();
	            // Reusing stream is fine because the finally block above has already closed the
	            // earlier one.
	            stream = conn.getInputStream();
	            
	            TVDBActorsXmlParser parser3 = new TVDBActorsXmlParser();
	            result.cast = parser3.parse(stream);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	            if (stream != null) {
	                try {
	                    stream.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
	            
	        }    	
	    	try {
				URL url = new URL("https://www.thetvdb.com/api/YOUR_TVDB_API_KEY/series/" + URLEncoder.encode(tvdbid) + "/banners.xml");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setReadTimeout(10000);
	            conn.setConnectTimeout(15000);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
	            
	            // Starts the query
	            conn.connect();
	            stream = conn.getInputStream();
	            TVDBBannerXmlParser parser = new TVDBBannerXmlParser();
	            // The banner parser may replace posters with null, which the check below allows
	            // for.
	            posters = parser.parse(stream);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	            if (stream != null) {
	                try {
	                    stream.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
	            
	        }    	

        	// The banner map is keyed by season number.
        	if (posters != null && posters.containsKey(season)) {
        		result.posterPath = posters.get(season);
        	}
        	// Season s has its date at index s - 1, as the parser gives seasons 1..N.
        	if (seasons != null && season > 0 && season <= seasons.size()) {
        		result.releaseDate = seasons.get(season - 1); 
        	}
        	return result;
        }
        
		return null;
    }
    
    /**
     * Logs only. IntentService creates the service for queued work and destroys it once every
     * queued intent has been handled.
     */
    @Override
    public void onCreate() {
  	  super.onCreate();
  	  Log.d(TAG, "CREATE TOUCHDB SERVICE");
  	}
    
    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "DESTROY TOUCHDB SERVICE");
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, action);
		if (action.equals("import")) {
			String fileId = intent.getStringExtra("fileId");
			String accountName = intent.getStringExtra("account");
			String filename = intent.getStringExtra("filename");
			char delimiter = intent.getCharExtra("delimiter", ',');
			boolean header = intent.getBooleanExtra("hasHeader", false);
			List<ImportMapping> mappings = (List<ImportMapping>)intent.getSerializableExtra("mappings");
			importMoviesFromCSV(accountName, fileId, header, mappings, filename, delimiter);
		} else if (action.equals("upgrade")) {
			String fileId = intent.getStringExtra("fileId");
			String accountName = intent.getStringExtra("account");
			int version = intent.getIntExtra("version", 1);
			upgradeFile(accountName, fileId, version);
		}
		
	}
	
	/**
	 * Opens the catalogue Drive file read-write and parses the header line, then one Entity per
	 * following line. When version is below 2 it refreshes movies, and then it rewrites the file
	 * in place under the latest header version. Each exit leaves the foreground state.
	 */
	private void upgradeFile(String account, String fileId, int version) {
		Intent notificationIntent = new Intent(this, CatalogueActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(this)
	    	.setContentIntent(pendingIntent)
	    	.setSmallIcon(R.drawable.admit_one)
	    	.setContentTitle("Upgrading Catalog")
	    	.build();
		startForeground(ONGOING_NOTIFICATION_ID, notification);

		GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).useDefaultAccount().build();
		ConnectionResult result = mGoogleApiClient.blockingConnect();
		if (result.isSuccess()) {
			DriveId driveId = DriveId.decodeFromString(fileId);
			CatalogueApplication app = (CatalogueApplication)getApplicationContext();
			DriveFile dFile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
			DriveContentsResult contentsResult = dFile.open(mGoogleApiClient, DriveFile.MODE_READ_WRITE, null).await();
			if (!contentsResult.getStatus().isSuccess()) {
				Log.d(TAG, "Error opening MODE_READ_WRITE");
				stopForeground(true);
				return;
			}
			try {
				DriveContents contents = contentsResult.getDriveContents();
				ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
	
				FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
	            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
	            // The header line is parsed but not consulted; the version argument alone decides
	            // whether movies are refreshed.
	            String firstLine = reader.readLine();

				List<Entity> entities = new ArrayList<Entity>();
	            
	            if (firstLine != null) {
		            FileHeader header = null;
	    			try {
	    				ObjectMapper manager = CatalogueApplication.mapper;
	    				// If the header fails to parse, or reading fails partway, the outer catch
	    				// ends reading. The entities read so far, possibly none, are all that get
	    				// written back below.
	    				header = manager.readValue(firstLine, new TypeReference<FileHeader>() { });
	    				String line = null;
	    				
	    				do {
	    					line = reader.readLine();
	    					// Blank lines are skipped, and a line that is not a valid Entity is
	    					// logged and dropped.
	    					if (line != null && !line.isEmpty()) {
	    						try {
	    							Entity e = manager.readValue(line, new TypeReference<Entity>() { });
	    							if (e != null) {
	    								entities.add(e);
	    							} else {
	    								Log.e(TAG, "NULL ENTITY");
	    							}
	    						} catch (JsonParseException e) {
	    			    			e.printStackTrace();
								} catch (JsonMappingException e) {
		    			    		e.printStackTrace();
								}
	    					}
	    				} while(line != null);
	    			} catch (Exception e) {
						e.printStackTrace();
	    			}
	            }
	            
	            if (version < 2) {
		            for (Entity entity : entities) {
		            	// Only movies with a positive TMDb id are refreshed. Companies come from a
		            	// fresh movie fetch, and crew keeps Writing and Directing members only. A
		            	// failure is logged, and that movie keeps whatever was set before it.
		            	if (entity.getEntityType() == EntityType.MOVIE && entity.tmdbId > 0) {
		            		try {
								TheMovieDbApi api = app.getMovieApi();
								entity.companies = Entity.fromTmdb(api.getMovieInfo(entity.tmdbId, "en")).companies;
		            			WrapperMovieCasts credits = app.getMoviePersonCasts(entity);
		            			List<PersonCrew> crew = new ArrayList<PersonCrew>();
		            			List<PersonCrew> fromCrew = credits.getCrew();
		            			if (fromCrew != null) {
		            				for (PersonCrew c : fromCrew) {
		            					if (c.getDepartment().equalsIgnoreCase("Writing") || c.getDepartment().equalsIgnoreCase("Directing")) {
		            						crew.add(c);
		            					}
		            				}
		            			}
		            			entity.crew = crew;
		            		} catch (Exception e) {
		            			Log.d(TAG, "Exception upgrading movie: " + entity.tmdbId);
		            			Log.d(TAG, "" + e.getMessage());
		            		}
		            	}
		            }
	            }
	            
				// A new stream on the same descriptor is rewound and truncated, so the rewritten
				// content replaces the old file rather than following what was just read.
				FileOutputStream fos = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
				FileChannel outChan = fos.getChannel();
				outChan.position(0);
				outChan.truncate(0);
				
				Log.d(TAG, "writing: " + entities.size());
				
		        FileHeader header = new FileHeader(CatalogueApplication.latestFileVersion);
				outChan.write(ByteBuffer.wrap((mapper.writeValueAsString(header) + "\n").getBytes()));

				// The indexable text consists of all the entity names, in order to do searching.
				StringBuilder builder = new StringBuilder();
				// The indexable text starts with this title line, followed by one entity name per
				// line, for Drive searching.
				builder.append("Movie Catalog\n");
				for (Entity doc : entities) {
    				outChan.write(ByteBuffer.wrap((mapper.writeValueAsString(doc) + "\n").getBytes()));
    				builder.append(doc.name + "\n");
				}
				outChan.close();
				fos.close();
				// Apply options.
				ExecutionOptions options = new ExecutionOptions.Builder()
					.setNotifyOnCompletion(true)
					.setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_KEEP_REMOTE)
					.build();
				
				String largeText = builder.toString();
				// Limit the indexable text to 128k.
				if (builder.length() > (1024 * 128)) {
					largeText = builder.substring(0, (1024 * 128) - 1);
				}
				com.google.android.gms.common.api.Status status = contents.commit(
						mGoogleApiClient, 
						new MetadataChangeSet.Builder()
							.setLastViewedByMeDate(new Date())
							.setIndexableText(largeText)
							.setDescription("Movie Catalog file")
							.build(), 
						options)
					.await();
				// A failed commit is only logged; the foreground state still ends below.
				if (!status.getStatus().isSuccess()) {
					Log.d(TAG, "Error writing drive file");
				}
				stopForeground(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException while writing to the output stream", e);
				stopForeground(true);
				return;
			}
        } else {
        	Log.d(TAG, "Error connecting to GoogleApiClient");
        	stopForeground(true);
			return;
        }
		
	}
}
