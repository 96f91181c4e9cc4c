/*
 * Scans the Banner records in document order and keeps, for each season number, the path of the
 * first season poster seen.
 */
package ca.elnoren.catalogue.fetchInfo;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * TheTVDB banners.xml: season number to the path of that season's first poster. Wide season
 * banners ("seasonwide") are not posters and are skipped.
 */
public class TVDBBannerXmlParser {

	public Map<Integer, String> parse(InputStream in) throws XmlPullParserException, IOException {
		Map<Integer, String> posters = new HashMap<Integer, String>();
		for (Map<String, String> r : TVDBBaseXmlParser.records(in, "Banner")) {
			// A record with no BannerType is skipped, while a record with no BannerType2 passes
			// the second test.
			if (!"season".equals(r.get("BannerType")) || "seasonwide".equals(r.get("BannerType2"))) continue;
			// A banner with no Season text is filed under season 0.
			int season = TVDBBaseXmlParser.number(r.get("Season"));
			// containsKey keeps the earliest record, so when two posters exist for season 2, the
			// one earlier in the file wins.
			if (!posters.containsKey(season)) posters.put(season, r.get("BannerPath"));
		}
		return posters;
	}
}
