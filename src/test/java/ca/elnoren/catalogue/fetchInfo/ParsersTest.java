/*
 * Feeds hand-built TheTVDB-style XML documents through the five TVDB parsers and checks which
 * fields each one keeps. Each assertion joins several values into one string, so a single mismatch
 * shows the whole record at once.
 */
package ca.elnoren.catalogue.fetchInfo;

import static org.junit.Assert.*;

import ca.elnoren.catalogue.model.Entity;

import com.omertron.themoviedbapi.model.PersonCast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	/**
	 * Wraps the record elements in a root element after an XML declaration and returns the
	 * document as a byte stream for the parsers.
	 */
	private static InputStream xml(String root, String records) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><" + root + ">" + records + "</" + root + ">").getBytes());
	}

	/**
	 * An Episode element with only a season number and a first-aired date; an empty date stands
	 * for an episode not yet aired.
	 */
	private static String ep(int season, String aired) {
		return "<Episode><SeasonNumber>" + season + "</SeasonNumber><FirstAired>" + aired + "</FirstAired></Episode>";
	}

	/**
	 * Formats a date as yyyy-MM-dd in the default time zone and passes null through, so a missing
	 * date prints as "null" in the joined strings.
	 */
	private static String day(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	@Test
	public void theTvdbRecords() throws Exception {
		String series = "<Series><id>7</id><SeriesName>Show</SeriesName><FirstAired>2011-09-20</FirstAired><Overview> </Overview>"
				+ "<banner>graphical/7.jpg</banner><poster>posters/7.jpg</poster><Genre>|Drama|Crime|</Genre><Runtime>60</Runtime><Rating>8.5</Rating></Series>";
		// Two series are given: the first fully filled, the second with only id and name, to show
		// what an absent field becomes.
		List<Entity> found = new TVDBBaseXmlParser().parse(xml("Data", series + "<Series><id>8</id><SeriesName>Other</SeriesName></Series>"));
		Entity e = found.get(1);
		// The blank Overview becomes null, and the search parser takes the banner, not the poster,
		// as posterPath. The sparse second record is still a TV entity, with a null date.
		assertEquals("7 Show 2011-09-20 null graphical/7.jpg TV 8 null", found.get(0).tvdbId + " " + found.get(0).name + " "
				+ day(found.get(0).releaseDate) + " " + found.get(0).summary + " " + found.get(0).posterPath + " " + e.getEntityType() + " " + e.tvdbId + " " + e.releaseDate);

		// Seasons 1..N at indexes 0..N-1, each its earliest date; specials left out, an unaired season null.
		String all = series + ep(0, "2010-01-01") + ep(1, "2011-09-27") + ep(1, "2011-09-20") + ep(3, "2013-09-17") + ep(3, "");
		Vector<Date> seasons = new TVDBSeasonsXmlParser().parse(xml("Data", all));
		// Traced: season 1 has 2011-09-27 and 2011-09-20 and keeps the earlier one at index 0.
		// Season 2 has no episode, so index 1 is null. Season 3's empty date is passed over, which
		// leaves 2013-09-17 at index 2.
		assertEquals("[2011-09-20, null, 2013-09-17]", "[" + day(seasons.get(0)) + ", " + day(seasons.get(1)) + ", " + day(seasons.get(2)) + "]");
		e = new TVDBFullXmlParser().parse(xml("Data", all)).get(0);
		// The full parser joins the pipe-delimited |Drama|Crime| as "Drama, Crime" with the empty
		// ends dropped. Rating goes to otherRating, and posterPath now takes the poster rather
		// than the banner.
		assertEquals("Show Drama, Crime 60 8.5 posters/7.jpg", e.name + " " + e.genreString() + " " + e.runtime + " " + e.otherRating + " " + e.posterPath);

		List<PersonCast> cast = new TVDBActorsXmlParser().parse(xml("Actors",
				"<Actor><id>41</id><Image>actors/41.jpg</Image><Name>Dana Cole</Name><Role>Lena</Role><SortOrder>2</SortOrder></Actor>"));
		PersonCast c = cast.get(0);
		// Actor fields land in TMDb's PersonCast: Role becomes the character, SortOrder the order
		// and Image the profile path.
		assertEquals("41 Dana Cole Lena 2 actors/41.jpg", c.getId() + " " + c.getName() + " " + c.getCharacter() + " " + c.getOrder() + " " + c.getProfilePath());

		// Season posters by season number: the first per season; wide season banners and other types skipped.
		Map<Integer, String> banners = new TVDBBannerXmlParser().parse(xml("Banners",
				banner("fanart", "", 0, "f.jpg") + banner("season", "seasonwide", 1, "w1.jpg") + banner("season", "season", 1, "s1a.jpg")
						+ banner("season", "season", 1, "s1b.jpg") + banner("season", "season", 2, "s2.jpg")));
		// Traced: the fanart and the seasonwide w1.jpg are skipped, s1a.jpg wins season 1 over the
		// later s1b.jpg, and s2.jpg fills season 2.
		assertEquals("{1=s1a.jpg, 2=s2.jpg}", banners.toString());
	}

	/**
	 * One Banner element; type2 tells a season poster ("season") from a wide one ("seasonwide").
	 */
	private static String banner(String type, String type2, int season, String path) {
		return "<Banner><BannerPath>" + path + "</BannerPath><BannerType>" + type + "</BannerType><BannerType2>" + type2
				+ "</BannerType2><Season>" + season + "</Season></Banner>";
	}
}
