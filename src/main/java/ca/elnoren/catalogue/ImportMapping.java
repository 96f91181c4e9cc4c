/*
 * Defines the catalogue fields an imported column can map to. Each mapping has a display name,
 * tests that recognise a header cell or a data cell, and a conversion of cell text into a stored
 * value. ImportFragment uses headers to guess whether a file starts with a header row and values
 * to guess each column's field.
 */
package ca.elnoren.catalogue;

import java.io.Serializable;

public abstract class ImportMapping implements Serializable {
  private String name;
  public ImportMapping(String name) {
    this.name = name;
  }
  public abstract boolean headerMatches(String string);
  public abstract boolean valueMatches(String string);
  public abstract String stringToValue(String string);
  public String getPropertyName() {
    // The empty-named entry yields null, so it names no property; other names are lowercased, e.g.
    // "ImdbId" becomes "imdbid".
    return name.length() == 0 ? null : name.toLowerCase();
  }
  public String toString() {
    return name;
  }

  // array with the list of fields and name
  public static ImportMapping headers[] = {
          new ImportMappingRegex("", null, null),
          new ImportMappingRegex("ImdbId", "imdbid|imdb", "tt(\\d)+"),
          new ImportMappingRegex("Title", "title|name", null),
          new ImportMappingFormat("Format", "format", "dvd|bluray|blu-ray|digital"),
          new ImportMappingRegex("Barcode", "barcode", "^(\\d){12,12}$"),
          new ImportMappingRegex("Comment", "comment|comments|notes", null),
          new ImportMappingRegex("Year", "year", "^(\\d){4,4}$"),
          new ImportMappingRegex("Poster", "poster", null),
          new ImportMappingRegex("Rating", "rating", null),
          new ImportMappingRegex("Overview", "overview|summary", null),
          new ImportMappingRegex("Added", "timestamp|added", null)
  };
  /**
   * Holds the same entries in the same order as headers. determineMappings walks this order, so a
   * later entry can override an earlier one on the same column. The first entry has no patterns
   * and never matches.
   */
  public static ImportMapping values[] = {
          new ImportMappingRegex("", null, null),
          new ImportMappingRegex("ImdbId", "imdbid|imdb", "tt(\\d)+"),
          new ImportMappingRegex("Title", "title|name", null),
          new ImportMappingFormat("Format", "format", "dvd|bluray|blu-ray|digital"),
          new ImportMappingRegex("Barcode", "barcode", "^(\\d){12,12}$"),
          new ImportMappingRegex("Comment", "comment|comments|notes", null),
          new ImportMappingRegex("Year", "year", "^(\\d){4,4}$"),
          new ImportMappingRegex("Poster", "poster", null),
          new ImportMappingRegex("Rating", "rating", null),
          new ImportMappingRegex("Overview", "overview|summary", null),
          new ImportMappingRegex("Added", "timestamp|added", null)
  };
}
