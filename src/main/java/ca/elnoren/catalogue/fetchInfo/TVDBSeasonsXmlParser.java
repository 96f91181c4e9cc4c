/*
 * Walks the Episode records of the full series record and keeps the earliest parseable air date
 * for each season. The returned vector grows to the highest season number seen.
 */
package ca.elnoren.catalogue.fetchInfo;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Season dates from TheTVDB's full series record: index s - 1 holds the earliest episode air
 * date of season s (null if none is known), so the size is the season count. Specials (season 0)
 * are left out.
 */
public class TVDBSeasonsXmlParser {

	public Vector<Date> parse(InputStream in) throws XmlPullParserException, IOException {
		Vector<Date> dates = new Vector<Date>();
		for (Map<String, String> r : TVDBBaseXmlParser.records(in, "Episode")) {
			int season = TVDBBaseXmlParser.number(r.get("SeasonNumber"));
			// Specials (season 0) are skipped, and so are episodes with no season number, since
			// number turns that into 0.
			if (season < 1) continue;
			// setSize pads with nulls, so a season with no dated episode stays null: episodes only
			// in seasons 1 and 3 give size 3, with index 1 null.
			if (dates.size() < season) dates.setSize(season);
			Date aired = TVDBBaseXmlParser.date(r.get("FirstAired"));
			// Keeps the minimum, so an episode listed later in the file but aired earlier replaces
			// the stored date.
			if (aired != null && (dates.get(season - 1) == null || aired.before(dates.get(season - 1)))) {
				dates.set(season - 1, aired);
			}
		}
		return dates;
	}
}
