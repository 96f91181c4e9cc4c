/*
 * Turns TheTVDB Actor records into the TMDb library's PersonCast objects, so a TV show's cast has
 * the same list type as a movie's. Each record comes from TVDBBaseXmlParser.records, and a field
 * missing from a record stays null, or becomes 0 for the id and order.
 */
package ca.elnoren.catalogue.fetchInfo;

import com.omertron.themoviedbapi.model.PersonCast;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TheTVDB actors.xml: the cast, with each actor's role as character and SortOrder as order.
 */
public class TVDBActorsXmlParser {

	public List<PersonCast> parse(InputStream in) throws XmlPullParserException, IOException {
		List<PersonCast> cast = new ArrayList<PersonCast>();
		for (Map<String, String> r : TVDBBaseXmlParser.records(in, "Actor")) {
			PersonCast p = new PersonCast();
			// Non-numeric text makes number throw NumberFormatException, which ends the whole
			// parse.
			p.setId(TVDBBaseXmlParser.number(r.get("id")));
			p.setName(r.get("Name"));
			p.setCharacter(r.get("Role"));
			p.setOrder(TVDBBaseXmlParser.number(r.get("SortOrder")));
			p.setProfilePath(r.get("Image"));
			cast.add(p);
		}
		return cast;
	}
}
