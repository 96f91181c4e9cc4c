/*
 * Stand-in for the outside servers the app calls, JDK only: TMDb API v3 (api.themoviedb.org/3), the poster images
 * (image.tmdb.org/t/p, www.thetvdb.com/banners, static.moviestore.example), TheTVDB XML API (www.thetvdb.com/api),
 * the barcode lookup (lookup-service.example) and chooser (upc-service.example), and Google Drive REST v2
 * (www.googleapis.com/drive/v2 and /upload/drive/v2). It is reached as an HTTP proxy on 127.0.0.1: absolute-form
 * requests are answered directly; CONNECT tunnels are wrapped in TLS with the keytool key pair (PKCS12, alias
 * "standin", password "changeit"). Replies are computed from /standin/data.json and from the Drive files, revisions,
 * permissions and barcode choices kept in the store folder.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;

public class StandInServer {
	private static final String DRIVE = "https://www.googleapis.com";
	private static ServerSocket server;
	private static File keystore, store;
	private static Map<String, Object> data, drive, choices;
	private static final Map<String, Upload> uploads = new HashMap<>();
	private static long lastTime;

	/** Starts the server once on 127.0.0.1 (port 0: a free one) and returns the port. */
	@SuppressWarnings("unchecked")
	public static synchronized int start(File ks, File storeDir, int port) {
		if (server != null) return server.getLocalPort();
		try {
			keystore = ks;
			store = storeDir;
			new File(store, "content").mkdirs();
			InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json");
			if (in == null) in = new FileInputStream("stubs/resources/standin/data.json");
			data = (Map<String, Object>) parse(new String(readAll(in), StandardCharsets.UTF_8));
			drive = load("drive.json", obj("next", 1L, "files", new LinkedHashMap<String, Object>()));
			choices = load("barcodes.json", new LinkedHashMap<String, Object>());
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return port; // served already, by this class as another class loader (a test sandbox) loaded it
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() { public void run() { serve(s); } });
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		return server.getLocalPort();
	}

	/** Arguments: keystore path, store folder, optional port. Prints the port and serves until killed. */
	public static void main(String[] args) throws InterruptedException {
		System.out.println(start(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0));
		Thread.currentThread().join();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	// ---- HTTP and the proxy ----

	static class Req {
		String method, host, path;
		Map<String, String> h = new HashMap<>(), q = new HashMap<>();
		byte[] body;
	}

	static class Resp {
		int code;
		String type;
		byte[] body;
		Map<String, String> h = new LinkedHashMap<>();

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static void serve(Socket s) {
		Socket sock = s;
		try {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty()) continue;
				String[] p = line.split(" ");
				Req r = new Req();
				for (String l; !(l = readLine(in)).isEmpty(); ) {
					int c = l.indexOf(':');
					r.h.put(l.substring(0, c).trim().toLowerCase(Locale.US), l.substring(c + 1).trim());
				}
				if (p[0].equals("CONNECT")) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					sock = tls(sock);
					in = new BufferedInputStream(sock.getInputStream());
					out = sock.getOutputStream();
					continue;
				}
				String target = p[1];
				if (target.startsWith("http")) target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
				int qi = target.indexOf('?');
				r.path = qi < 0 ? target : target.substring(0, qi);
				if (qi >= 0) for (String kv : target.substring(qi + 1).split("&")) {
					int e = kv.indexOf('=');
					if (e > 0) r.q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
				r.host = r.h.get("host").replaceFirst(":\\d+$", "");
				String override = r.h.get("x-http-method-override");
				r.method = override != null ? override : p[0];
				r.body = body(in, r.h);
				Resp resp;
				try {
					resp = handle(r);
				} catch (Exception e) {
					e.printStackTrace();
					resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				StringBuilder b = new StringBuilder("HTTP/1.1 " + resp.code + " " + (resp.code < 300 ? "OK" : resp.code == 308 ? "Resume Incomplete" : "Error") + "\r\n");
				if (resp.type != null) b.append("Content-Type: ").append(resp.type).append("\r\n");
				for (Map.Entry<String, String> e : resp.h.entrySet()) b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				b.append("Content-Length: ").append(resp.body.length).append("\r\n\r\n");
				out.write(b.toString().getBytes(StandardCharsets.UTF_8));
				out.write(resp.body);
				out.flush();
				if ("close".equalsIgnoreCase(r.h.get("connection"))) break;
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				sock.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** Server-side TLS over the tunnel; the context is built at each CONNECT so it comes from the first provider. */
	private static Socket tls(Socket s) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		SSLSocket t = (SSLSocket) ctx.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
		t.setUseClientMode(false);
		t.startHandshake();
		return t;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0) return null;
				break;
			}
			if (c != '\r') b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** Reads a Content-Length or chunked body and undoes a gzip Content-Encoding. */
	private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(readFully(in, n));
			while (!readLine(in).isEmpty()) ;
		} else if (h.containsKey("content-length")) {
			b.write(readFully(in, Integer.parseInt(h.get("content-length"))));
		}
		if ("gzip".equalsIgnoreCase(h.get("content-encoding"))) return readAll(new GZIPInputStream(new ByteArrayInputStream(b.toByteArray())));
		return b.toByteArray();
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] a = new byte[n];
		new DataInputStream(in).readFully(a);
		return a;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	private static Resp handle(Req r) throws Exception {
		String h = r.host, p = r.path;
		if (h.equals("api.themoviedb.org") && p.startsWith("/3/")) return tmdb(r, p.substring(3));
		// Any image path here gets a generated PNG instead of the real picture: the width is the
		// number in a /wNNN/ segment, capped at 500, else 200, and the height is half as much
		// again, so /w342/x.jpg gives 342 by 513.
		if (h.equals("image.tmdb.org") || h.equals("static.moviestore.example") || h.equals("www.thetvdb.com") && p.startsWith("/banners/")) {
			Matcher m = Pattern.compile("/w(\\d+)/").matcher(p);
			return new Resp(200, "image/png", png(p, m.find() ? Math.min(Integer.parseInt(m.group(1)), 500) : 200));
		}
		if (h.equals("www.thetvdb.com") && p.startsWith("/api/")) return tvdb(r, p.substring(5));
		if (h.equals("lookup-service.example") && p.startsWith("/lookupBarcode/")) return lookupBarcode(p.substring(15));
		if (h.equals("upc-service.example") && p.startsWith("/chooseInfoForBarcode/")) return chooseBarcode(p.substring(22), r.q);
		if (h.equals("www.googleapis.com")) return drive(r);
		return text(404, "text/plain", "Not found: " + h + p);
	}

	private static Resp text(int code, String type, String s) {
		return new Resp(code, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Resp json(int code, Object o) {
		return text(code, "application/json", toJson(o));
	}

	// ---- TMDb v3 ----

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	@SuppressWarnings("unchecked")
	private static Resp tmdb(Req r, String p) {
		// Any api_key value passes; only a missing one gets the invalid-key reply, whereas TMDb
		// checks the key itself.
		if (r.q.get("api_key") == null) return json(401, obj("status_code", 7L, "status_message", "Invalid API key: You must be granted a valid key."));
		if (p.equals("configuration")) {
			Object sizes = data.get("poster_sizes");
			return json(200, obj("images", obj("base_url", "http://image.tmdb.org/t/p/", "secure_base_url", "https://image.tmdb.org/t/p/",
					"poster_sizes", sizes, "backdrop_sizes", sizes, "profile_sizes", sizes, "logo_sizes", sizes, "still_sizes", sizes),
					"change_keys", Arrays.asList("title", "overview", "release_date", "genres", "images", "casts", "trailers")));
		}
		if (p.equals("search/movie")) {
			String query = r.q.get("query"), year = r.q.get("year");
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> m : list(data, "movies")) {
				if (words(query, (String) m.get("title")) && (year == null || ((String) m.get("release_date")).startsWith(year))) found.add(summary(m));
			}
			int page = r.q.containsKey("page") && !r.q.get("page").equals("0") ? Integer.parseInt(r.q.get("page")) : 1;
			List<Object> results = found.subList(Math.min(found.size(), (page - 1) * 20), Math.min(found.size(), page * 20));
			return json(200, obj("page", (long) page, "results", results, "total_pages", (long) (found.size() + 19) / 20, "total_results", (long) found.size()));
		}
		String[] s = p.split("/");
		Map<String, Object> m = null;
		if (s[0].equals("movie") && s.length > 1) {
			for (Map<String, Object> x : list(data, "movies")) if (s[1].equals(x.get("id").toString()) || s[1].equals(x.get("imdb_id"))) m = x;
		}
		Object extra = m != null && s.length == 3 ? movieExtra(m, s[2]) : null;
		if (m == null || s.length > 3 || s.length == 3 && extra == null) return json(404, obj("status_code", 34L, "status_message", "The resource you requested could not be found."));
		if (s.length == 3) return json(200, extra);
		Map<String, Object> d = summary(m);
		for (String k : new String[]{"imdb_id", "tagline", "homepage", "runtime", "budget", "revenue"}) d.put(k, m.get(k));
		d.put("status", "Released");
		d.put("genres", idNames((List<List<Object>>) m.get("genres")));
		d.put("production_companies", idNames((List<List<Object>>) m.get("companies")));
		String append = r.q.get("append_to_response");
		if (append != null) for (String a : append.split(",")) if (movieExtra(m, a) != null) d.put(a, movieExtra(m, a));
		return json(200, d);
	}

	/**
	 * Matching is plain substring tests: every letter-or-digit run of the query must occur in the
	 * name, so "ring lord" finds "The Lord of the Rings", unlike TMDb's ranked search; an empty
	 * query finds nothing.
	 */
	private static boolean words(String query, String name) {
		if (query == null || query.trim().isEmpty()) return false;
		for (String w : query.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) if (!name.toLowerCase(Locale.US).contains(w)) return false;
		return true;
	}

	private static Map<String, Object> summary(Map<String, Object> m) {
		Map<String, Object> d = obj("id", m.get("id"), "title", m.get("title"), "original_title", m.get("title"), "release_date", m.get("release_date"),
				"overview", m.get("overview"), "poster_path", m.get("poster_path"), "backdrop_path", null, "adult", false,
				"vote_average", m.get("vote_average"), "vote_count", m.get("vote_count"));
		// Popularity is made from the vote count, so 2350 votes give 23.5; it is not TMDb's own
		// popularity measure.
		d.put("popularity", ((Long) m.get("vote_count")) / 100.0);
		return d;
	}

	private static List<Object> idNames(List<List<Object>> l) {
		List<Object> out = new ArrayList<>();
		for (List<Object> x : l) out.add(obj("id", x.get(0), "name", x.get(1)));
		return out;
	}

	/** casts, trailers or images of a movie; person ids are made from the movie id and the position. */
	@SuppressWarnings("unchecked")
	private static Object movieExtra(Map<String, Object> m, String what) {
		long id = (Long) m.get("id");
		List<Object> a = new ArrayList<>(), b = new ArrayList<>();
		if (what.equals("casts")) {
			List<List<String>> cast = (List<List<String>>) m.get("cast"), crew = (List<List<String>>) m.get("crew");
			for (int i = 0; i < cast.size(); i++) a.add(obj("id", id * 100 + i, "cast_id", (long) i + 1, "credit_id", "c" + id + "-" + i,
					"name", cast.get(i).get(0), "character", cast.get(i).get(1), "order", (long) i, "profile_path", null));
			for (int i = 0; i < crew.size(); i++) b.add(obj("id", id * 100 + 50 + i, "credit_id", "w" + id + "-" + i,
					"name", crew.get(i).get(0), "department", crew.get(i).get(1), "job", crew.get(i).get(2), "profile_path", null));
			return obj("id", id, "cast", a, "crew", b);
		}
		if (what.equals("trailers")) {
			for (List<String> t : (List<List<String>>) m.get("trailers")) a.add(obj("name", t.get(0), "source", t.get(1), "size", t.get(2), "type", "Trailer"));
			return obj("id", id, "quicktime", b, "youtube", a);
		}
		if (what.equals("images")) {
			List<String> paths = new ArrayList<>();
			paths.add((String) m.get("poster_path"));
			paths.addAll((List<String>) m.get("images"));
			// Every image is reported as 500 by 750, in English, with no votes, whatever the
			// picture.
			for (String f : paths) a.add(obj("file_path", f, "width", 500L, "height", 750L, "aspect_ratio", 0.667, "iso_639_1", "en", "vote_average", 0.0, "vote_count", 0L));
			return obj("id", id, "backdrops", b, "posters", a);
		}
		return null;
	}

	// ---- Images: a filled rectangle whose colour comes from the path ----

	private static byte[] png(String path, int w) throws IOException {
		int h = w * 3 / 2, rgb = path.hashCode() & 0xFFFFFF;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = x >= w / 10 && x < w - w / 10 && y >= h / 10 && y < h - h / 10 ? rgb : 0xF0F0F0;
				raw.write(c >> 16);
				raw.write(c >> 8 & 255);
				raw.write(c & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(d);
		o.writeInt(d.length);
		o.writeBytes(type);
		o.write(d);
		o.writeInt((int) crc.getValue());
	}

	// ---- TheTVDB XML ----

	@SuppressWarnings("unchecked")
	private static Resp tvdb(Req r, String p) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		String lang = r.q.containsKey("language") ? r.q.get("language") : "en";
		if (p.equals("GetSeries.php") || p.equals("GetSeriesByRemoteID.php")) {
			b.append("<Data>");
			for (Map<String, Object> s : list(data, "series")) {
				if (p.startsWith("GetSeries.") ? words(r.q.get("seriesname"), (String) s.get("name")) : s.get("imdb_id").equals(r.q.get("imdbid"))) series(b, s, lang, false);
			}
			return text(200, "text/xml", b.append("</Data>").toString());
		}
		// {key}/series/{id}/all/[{lang}.xml] | actors.xml | banners.xml; the key is whatever the caller sends
		String[] s = p.split("/");
		Map<String, Object> show = null;
		if (s.length >= 4 && s[1].equals("series")) for (Map<String, Object> x : list(data, "series")) if (x.get("id").toString().equals(s[2])) show = x;
		if (show == null) return text(404, "text/plain", "Not found");
		long id = (Long) show.get("id");
		List<List<List<String>>> seasons = (List<List<List<String>>>) show.get("seasons");
		if (s[3].equals("all") && s.length <= 5) {
			b.append("<Data>");
			series(b, show, s.length == 5 ? s[4].replace(".xml", "") : "en", true);
			for (int i = 0; i < seasons.size(); i++) {
				for (int e = 0; e < seasons.get(i).size(); e++) {
					// Ids are built from positions rather than looked up: in series 7, episode 3
					// of season 2 gets id 7203 and season id 72.
					tags(b, "Episode", "id", id * 1000 + (i + 1) * 100 + e + 1, "seasonid", id * 10 + i + 1, "seriesid", id, "SeasonNumber", i + 1,
							"EpisodeNumber", e + 1, "EpisodeName", seasons.get(i).get(e).get(0), "FirstAired", seasons.get(i).get(e).get(1));
				}
			}
			return text(200, "text/xml", b.append("</Data>").toString());
		}
		if (s[3].equals("actors.xml")) {
			b.append("<Actors>");
			List<List<String>> actors = (List<List<String>>) show.get("actors");
			for (int i = 0; i < actors.size(); i++) {
				tags(b, "Actor", "id", id * 10 + i, "Image", "actors/" + (id * 10 + i) + ".png", "Name", actors.get(i).get(0),
						"Role", actors.get(i).get(1), "SortOrder", i);
			}
			return text(200, "text/xml", b.append("</Actors>").toString());
		}
		if (s[3].equals("banners.xml")) {
			b.append("<Banners>");
			for (int i = 1; i <= seasons.size(); i++) {
				tags(b, "Banner", "id", id * 10 + i, "BannerPath", "seasons/" + id + "-" + i + ".png", "BannerType", "season",
						"BannerType2", "season", "Language", "en", "Season", i);
			}
			return text(200, "text/xml", b.append("</Banners>").toString());
		}
		return text(404, "text/plain", "Not found");
	}

	/** A Series element; the full record adds genres, runtime, rating, network and poster. */
	@SuppressWarnings("unchecked")
	private static void series(StringBuilder b, Map<String, Object> s, String lang, boolean full) {
		Object id = s.get("id");
		StringBuilder g = new StringBuilder("|");
		for (String x : (List<String>) s.get("genres")) g.append(x).append('|');
		Object[] base = {"id", id, "seriesid", id, "language", lang, "SeriesName", s.get("name"), "banner", "graphical/" + id + ".png",
				"Overview", s.get("overview"), "FirstAired", s.get("first_aired"), "IMDB_ID", s.get("imdb_id")};
		Object[] more = {"Genre", g, "Runtime", s.get("runtime"), "Rating", s.get("rating"), "Network", s.get("network"), "poster", "posters/" + id + "-1.png"};
		List<Object> kv = new ArrayList<>(Arrays.asList(base));
		if (full) kv.addAll(Arrays.asList(more));
		tags(b, "Series", kv.toArray());
	}

	/** An element holding one escaped child element per name/value pair. */
	private static void tags(StringBuilder b, String element, Object... kv) {
		b.append('<').append(element).append('>');
		for (int i = 0; i < kv.length; i += 2) {
			String t = String.valueOf(kv[i + 1]).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			b.append('<').append(kv[i]).append('>').append(t).append("</").append(kv[i]).append('>');
		}
		b.append("</").append(element).append('>');
	}

	// ---- Barcodes ----

	private static synchronized Resp lookupBarcode(String code) {
		Object item = choices.containsKey(code) ? choices.get(code) : ((Map<?, ?>) data.get("barcodes")).get(code);
		return item == null ? text(404, "text/plain", "Unknown barcode " + code) : text(200, "application/json", toJson(item) + "\n");
	}

	private static synchronized Resp chooseBarcode(String code, Map<String, String> q) throws IOException {
		if (!q.containsKey("tmdbid") && !q.containsKey("tvdbid")) return text(400, "text/plain", "tmdbid or tvdbid needed");
		Map<String, Object> c = new LinkedHashMap<>();
		for (String k : new String[]{"tmdbid", "tvdbid", "format", "season"}) if (q.containsKey(k)) c.put(k, q.get(k));
		choices.put(code, c);
		save("barcodes.json", choices);
		return text(200, "application/json", toJson(c) + "\n");
	}

	// ---- Google Drive REST v2 ----

	static class Upload {
		String fileId, user, mime;
		Map<String, Object> meta;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	private static Resp err(int code, String reason, String msg) {
		return json(code, obj("error", obj("code", (long) code, "message", msg, "errors", Collections.singletonList(obj("domain", "global", "reason", reason, "message", msg)))));
	}

	private static Resp denied() {
		return err(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> files() {
		return (Map<String, Map<String, Object>>) drive.get("files");
	}

	@SuppressWarnings("unchecked")
	private static synchronized Resp drive(Req r) throws IOException {
		String auth = r.h.get("authorization");
		// Any bearer token of the form standin.<name> is taken at its word, with <name> as the
		// caller; Google instead validates the OAuth token.
		String user = auth != null && auth.startsWith("Bearer standin.") ? auth.substring(15) : null;
		if (user == null) return err(401, "authError", "Invalid Credentials");
		boolean up = r.path.startsWith("/upload/drive/v2/");
		if (!up && !r.path.startsWith("/drive/v2/")) return err(404, "notFound", "Not Found");
		String[] s = r.path.substring(up ? 17 : 10).split("/");
		if (!s[0].equals("files")) return err(404, "notFound", "Not Found");
		String uploadId = r.q.get("upload_id");
		if (uploadId != null) {
			Upload u = uploads.get(uploadId);
			if (u == null) return err(404, "notFound", "Upload not found");
			// Chunks are appended in arrival order and only the total in Content-Range is read;
			// with total 1000 after 600 bytes the reply is 308 with Range bytes=0-599.
			u.bytes.write(r.body);
			String range = r.h.get("content-range"), total = range == null ? null : range.substring(range.indexOf('/') + 1);
			if (total != null && (total.equals("*") || Long.parseLong(total) > u.bytes.size())) {
				Resp more = new Resp(308, null, new byte[0]);
				if (u.bytes.size() > 0) more.h.put("Range", "bytes=0-" + (u.bytes.size() - 1));
				return more;
			}
			uploads.remove(uploadId);
			return json(200, fileJson(put(u.fileId, u.meta, u.bytes.toByteArray(), u.mime, u.user), u.user));
		}
		Map<String, Object> f = null;
		String role = null;
		if (s.length > 1) {
			f = files().get(s[1]);
			role = f == null ? null : role(f, user);
			if (role == null) return err(404, "notFound", "File not found: " + s[1]);
		}
		boolean write = "owner".equals(role) || "writer".equals(role);
		if (s.length == 1 && r.method.equals("GET")) {
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> x : files().values()) {
				try {
					if (role(x, user) != null && matches(x, r.q.get("q"))) items.add(fileJson(x, user));
				} catch (IllegalArgumentException e) {
					return err(400, "invalid", "Invalid query");
				}
			}
			// All matches come back in one list with no nextPageToken, where Drive pages long
			// listings.
			return json(200, obj("kind", "drive#fileList", "items", items));
		}
		if (s.length <= 2 && !r.method.equals("GET")) {
			// insert (POST files) or update/patch (PUT/PATCH files/{id}), with media when under /upload
			if (f != null && !write) return denied();
			String type = r.q.get("uploadType"), ct = r.h.get("content-type");
			if (!up) return json(200, fileJson(put(s.length > 1 ? s[1] : null, jsonBody(r.body), null, null, user), user));
			if ("resumable".equals(type)) {
				Upload u = new Upload();
				u.fileId = s.length > 1 ? s[1] : null;
				u.user = user;
				u.meta = jsonBody(r.body);
				u.mime = r.h.get("x-upload-content-type");
				String id = UUID.randomUUID().toString();
				uploads.put(id, u);
				Resp resp = new Resp(200, null, new byte[0]);
				resp.h.put("Location", DRIVE + r.path + "?uploadType=resumable&upload_id=" + id);
				return resp;
			}
			if ("multipart".equals(type)) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
				m.find();
				String[] parts = new String(r.body, StandardCharsets.ISO_8859_1).split("\r?\n?--" + Pattern.quote(m.group(1)));
				String[] meta = parts[1].split("\r?\n\r?\n", 2), media = parts[2].split("\r?\n\r?\n", 2);
				Matcher mt = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(media[0]);
				return json(200, fileJson(put(s.length > 1 ? s[1] : null, jsonBody(meta[1].getBytes(StandardCharsets.ISO_8859_1)),
						media[1].getBytes(StandardCharsets.ISO_8859_1), mt.find() ? mt.group(1) : null, user), user));
			}
			return json(200, fileJson(put(s.length > 1 ? s[1] : null, new HashMap<String, Object>(), r.body, ct, user), user));
		}
		if (s.length == 2) {
			if (!"media".equals(r.q.get("alt"))) return json(200, fileJson(f, user));
			List<Map<String, Object>> revs = list(f, "revisions");
			return revs.isEmpty() ? new Resp(200, (String) f.get("mimeType"), new byte[0]) : content(f, revs.get(revs.size() - 1));
		}
		if (s[2].equals("trash") && r.method.equals("POST")) {
			if (!write) return denied();
			return json(200, fileJson(put(s[1], obj("labels", obj("trashed", true)), null, null, user), user));
		}
		if (s[2].equals("revisions") && r.method.equals("GET")) {
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> v : list(f, "revisions")) {
				if (s.length == 3) items.add(revisionJson(f, v));
				else if (v.get("id").equals(s[3])) return "media".equals(r.q.get("alt")) ? content(f, v) : json(200, revisionJson(f, v));
			}
			return s.length == 3 ? json(200, obj("kind", "drive#revisionList", "items", items)) : err(404, "notFound", "Revision not found: " + s[3]);
		}
		if (s[2].equals("permissions") && s.length == 3) {
			List<Map<String, Object>> perms = list(f, "permissions");
			if (r.method.equals("GET")) {
				List<Object> items = new ArrayList<>();
				String owner = (String) f.get("owner");
				items.add(obj("kind", "drive#permission", "id", "owner", "role", "owner", "type", "user", "value", owner, "emailAddress", owner, "name", owner));
				items.addAll(perms);
				return json(200, obj("kind", "drive#permissionList", "items", items));
			}
			if (!write) return denied();
			Map<String, Object> in = jsonBody(r.body);
			String value = (String) (in.get("value") != null ? in.get("value") : in.get("emailAddress"));
			Map<String, Object> p = null;
			for (Map<String, Object> x : perms) if (value != null && value.equalsIgnoreCase((String) x.get("value"))) p = x;
			if (p == null) perms.add(p = obj("kind", "drive#permission", "id", "p" + next(), "type", in.get("type"), "value", value, "emailAddress", value, "name", value));
			p.put("role", in.get("role"));
			save("drive.json", drive);
			return json(200, p);
		}
		return err(404, "notFound", "Not Found");
	}

	private static long next() {
		long n = (Long) drive.get("next");
		drive.put("next", n + 1);
		return n;
	}

	/** Times are strictly increasing, so revisions sort in the order they were made. */
	private static String now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(lastTime));
	}

	/** The caller's role: owner, a permission's role (for the caller's address or anyone), or null. */
	private static String role(Map<String, Object> f, String user) {
		if (user.equals(f.get("owner"))) return "owner";
		for (Map<String, Object> p : list(f, "permissions")) if (user.equalsIgnoreCase((String) p.get("value")) || "anyone".equals(p.get("type"))) return (String) p.get("role");
		return null;
	}

	/** files.list q: clauses like mimeType = '...', title = '...', trashed = false joined by "and". */
	private static boolean matches(Map<String, Object> f, String q) {
		if (q == null || q.trim().isEmpty()) return true;
		for (String c : q.trim().split("(?i)\\s+and\\s+")) {
			Matcher m = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))\\s*").matcher(c);
			// Only mimeType, title and trashed with = or != are understood; any other clause makes
			// the listing answer 400, though Drive's query language has more, such as contains.
			if (!m.matches()) throw new IllegalArgumentException(c);
			String field = m.group(1), value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
			Object actual = field.equals("trashed") ? ((Map<?, ?>) f.get("labels")).get("trashed") : field.equals("mimeType") || field.equals("title") ? f.get(field) : null;
			if (actual == null && !field.equals("mimeType") && !field.equals("title")) throw new IllegalArgumentException(c);
			if (String.valueOf(actual).equals(value) != m.group(2).equals("=")) return false;
		}
		return true;
	}

	/** Creates (id null) or changes a file; content, when given, makes a new revision. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> put(String id, Map<String, Object> meta, byte[] content, String mime, String user) throws IOException {
		Map<String, Object> f = id == null ? null : files().get(id);
		String time = now();
		if (f == null) {
			id = "f" + next() + Long.toHexString(lastTime);
			f = obj("id", id, "title", "Untitled", "mimeType", mime != null ? mime : "application/octet-stream", "description", null, "owner", user,
					"createdDate", time, "labels", obj("trashed", false), "permissions", new ArrayList<Object>(), "revisions", new ArrayList<Object>());
			files().put(id, f);
		}
		// Only title, description, mimeType and labels.trashed are kept from the metadata; fields
		// such as indexableText or lastViewedByMeDate are dropped, though Drive stores them.
		for (String k : new String[]{"title", "description", "mimeType"}) if (meta.containsKey(k)) f.put(k, meta.get(k));
		if (meta.get("labels") instanceof Map && ((Map<?, ?>) meta.get("labels")).containsKey("trashed")) ((Map<String, Object>) f.get("labels")).put("trashed", ((Map<?, ?>) meta.get("labels")).get("trashed"));
		f.put("modifiedDate", time);
		f.put("lastModifyingUser", user);
		if (content != null) {
			String rev = String.valueOf(next());
			try (OutputStream o = new FileOutputStream(new File(store, "content/" + id + "-" + rev))) {
				o.write(content);
			}
			list(f, "revisions").add(obj("id", rev, "modifiedDate", time, "user", user, "size", (long) content.length, "mimeType", f.get("mimeType")));
		}
		save("drive.json", drive);
		return f;
	}

	private static Resp content(Map<String, Object> f, Map<String, Object> rev) throws IOException {
		return new Resp(200, (String) rev.get("mimeType"), readAll(new FileInputStream(new File(store, "content/" + f.get("id") + "-" + rev.get("id")))));
	}

	private static Map<String, Object> fileJson(Map<String, Object> f, String user) {
		String role = role(f, user), owner = (String) f.get("owner"), mod = (String) f.get("lastModifyingUser");
		List<Map<String, Object>> revs = list(f, "revisions");
		Map<String, Object> head = revs.isEmpty() ? null : revs.get(revs.size() - 1);
		return obj("kind", "drive#file", "id", f.get("id"), "title", f.get("title"), "mimeType", f.get("mimeType"), "description", f.get("description"),
				"createdDate", f.get("createdDate"), "modifiedDate", f.get("modifiedDate"), "labels", f.get("labels"),
				"downloadUrl", DRIVE + "/drive/v2/files/" + f.get("id") + "?alt=media", "editable", "owner".equals(role) || "writer".equals(role),
				"userPermission", obj("kind", "drive#permission", "id", "me", "role", role, "type", "user"),
				"ownerNames", Collections.singletonList(owner), "owners", Collections.singletonList(obj("displayName", owner, "emailAddress", owner, "isAuthenticatedUser", owner.equals(user))),
				"lastModifyingUserName", mod, "lastModifyingUser", obj("displayName", mod, "emailAddress", mod),
				"fileSize", String.valueOf(head == null ? 0 : head.get("size")), "headRevisionId", head == null ? null : head.get("id"));
	}

	private static Map<String, Object> revisionJson(Map<String, Object> f, Map<String, Object> v) {
		return obj("kind", "drive#revision", "id", v.get("id"), "mimeType", v.get("mimeType"), "modifiedDate", v.get("modifiedDate"),
				"lastModifyingUserName", v.get("user"), "lastModifyingUser", obj("displayName", v.get("user"), "emailAddress", v.get("user")),
				"fileSize", String.valueOf(v.get("size")), "downloadUrl", DRIVE + "/drive/v2/files/" + f.get("id") + "/revisions/" + v.get("id") + "?alt=media");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> jsonBody(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_8).trim();
		return s.isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) parse(s);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load(String name, Map<String, Object> empty) throws IOException {
		File f = new File(store, name);
		return f.exists() ? (Map<String, Object>) parse(new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8)) : empty;
	}

	private static void save(String name, Map<String, Object> m) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(store, name))) {
			o.write(toJson(m).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- Tiny JSON ----

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String toJson(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object x : (List<?>) o) {
				if (b.charAt(b.length() - 1) != '[') b.append(',');
				write(b, x);
			}
			b.append(']');
		} else if (o instanceof CharSequence) {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}

	static Object parse(String s) {
		return new Object() {
			int i;

			Object value() {
				ws();
				char c = s.charAt(i);
				if (c == '{' || c == '[') {
					i++;
					Map<String, Object> m = new LinkedHashMap<>();
					List<Object> l = new ArrayList<>();
					ws();
					if (s.charAt(i) == (c == '{' ? '}' : ']')) {
						i++;
					} else {
						do {
							if (c == '{') {
								String k = (String) value();
								ws();
								i++;
								m.put(k, value());
							} else {
								l.add(value());
							}
							ws();
						} while (s.charAt(i++) == ',');
					}
					return c == '{' ? m : l;
				}
				if (c == '"') {
					StringBuilder b = new StringBuilder();
					for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
						if (c != '\\') continue;
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if ("nrtbf".indexOf(c) >= 0) {
							c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
						}
					}
					return b.toString();
				}
				for (String lit : new String[]{"true", "false", "null"}) {
					if (s.startsWith(lit, i)) {
						i += lit.length();
						return lit.equals("null") ? null : Boolean.valueOf(lit);
					}
				}
				int st = i;
				while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
				String n = s.substring(st, i);
				return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
			}

			void ws() {
				while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			}
		}.value();
	}
}
