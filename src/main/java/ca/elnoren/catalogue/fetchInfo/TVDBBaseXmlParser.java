/*
 * Reads TheTVDB XML with a pull parser into flat records, each a map from child tag to trimmed
 * text, and builds TV entities from Series records. The other TheTVDB parsers call records with
 * their own record tag and then convert fields with series, date and number. Because of that, they
 * all follow the same rules for missing, empty and unparsable values.
 */
package ca.elnoren.catalogue.fetchInfo;

import android.util.Xml;

import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.EntityType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TheTVDB series search results (GetSeries.php, GetSeriesByRemoteID.php): one TV entity per
 * Series, with its banner as poster. Also holds the record reading the other TheTVDB parsers use.
 */
public class TVDBBaseXmlParser {

	public List<Entity> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Entity> entities = new ArrayList<Entity>();
		for (Map<String, String> r : records(in, "Series")) {
			Entity e = series(r);
			// Search results take their poster from the lowercase banner key, while
			// TVDBFullXmlParser reads poster.
			e.posterPath = r.get("banner");
			entities.add(e);
		}
		return entities;
	}

	/** The fields a Series record shares between the search and the full series record. */
	static Entity series(Map<String, String> r) {
		Entity e = new Entity();
		e.tvdbId = r.get("id");
		e.name = r.get("SeriesName");
		e.releaseDate = date(r.get("FirstAired"));
		e.summary = r.get("Overview");
		e.setEntityType(EntityType.TV);
		return e;
	}

	/**
	 * TheTVDB XML is flat: the root holds records (Series, Episode, Actor, Banner) whose children
	 * hold text. Gives each record named tag as a map of child name to text; empty texts are left out.
	 */
	static List<Map<String, String>> records(InputStream in, String tag) throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the document itself.
		p.setInput(in, null);
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		Map<String, String> record = null;
		for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
			if (t != XmlPullParser.START_TAG) continue;
			// Depth 2 is a direct child of the root, so each such start tag begins a new record.
			// If its name differs from tag, record is set to null, and its children are then
			// ignored instead of being added to the previous record.
			if (p.getDepth() == 2) {
				record = tag.equals(p.getName()) ? new HashMap<String, String>() : null;
				if (record != null) records.add(record);
			} else if (p.getDepth() == 3 && record != null) {
				String name = p.getName();
				// nextText moves the parser to the matching end tag, so the loop's next call
				// continues after this field; a field that has child elements makes nextText
				// throw.
				String text = p.nextText().trim();
				// Empty fields are left out, so get returns null for them, and date and number
				// treat null as missing.
				if (text.length() > 0) record.put(name, text);
			}
		}
		return records;
	}

	/** yyyy-MM-dd, or null. */
	static Date date(String s) {
		try {
			// A new SimpleDateFormat is built on each call because that class is not thread-safe.
			// Text that does not parse gives null instead of an error.
			return s == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** A whole number, 0 when missing. */
	static int number(String s) {
		// Text that is not a whole number throws NumberFormatException.
		return s == null ? 0 : Integer.parseInt(s);
	}
}
