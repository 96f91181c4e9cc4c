/*
 * Builds TV entities from the Series records of TheTVDB's full series record, adding genres,
 * runtime, rating and poster path to the fields that series fills in. Records with other tags,
 * such as Episode, are skipped by records.
 */
package ca.elnoren.catalogue.fetchInfo;

import ca.elnoren.catalogue.model.Entity;

import com.omertron.themoviedbapi.model.Genre;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TheTVDB full series record (series/{id}/all/{lang}.xml): the show as a TV entity with genres,
 * runtime, rating and poster. Episodes are read by TVDBSeasonsXmlParser.
 */
public class TVDBFullXmlParser {

	public List<Entity> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Entity> entities = new ArrayList<Entity>();
		for (Map<String, String> r : TVDBBaseXmlParser.records(in, "Series")) {
			Entity e = TVDBBaseXmlParser.series(r);
			// Genres come as "|Drama|Crime|".
			e.genres = new ArrayList<Genre>();
			String genres = r.get("Genre");
			// Splitting "|Drama|Crime|" gives "", "Drama", "Crime" because split drops trailing
			// empties, and the length check removes the leading empty one.
			for (String name : genres == null ? new String[0] : genres.split("\\|")) {
				if (name.length() == 0) continue;
				Genre g = new Genre();
				g.setName(name);
				e.genres.add(g);
			}
			// Runtime is 0 when the record has none.
			e.runtime = TVDBBaseXmlParser.number(r.get("Runtime"));
			// otherRating stays 0 when there is no rating, and non-numeric text throws.
			if (r.get("Rating") != null) e.otherRating = Float.parseFloat(r.get("Rating"));
			e.posterPath = r.get("poster");
			entities.add(e);
		}
		return entities;
	}
}
