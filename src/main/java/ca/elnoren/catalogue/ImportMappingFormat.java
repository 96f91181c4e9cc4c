/*
 * A format mapping that recognises headers and cells like the regex mapping and converts cell text
 * to a Format constant name.
 */
package ca.elnoren.catalogue;

import ca.elnoren.catalogue.model.Format;

import java.io.Serializable;
import java.util.regex.Pattern;

public class ImportMappingFormat extends ImportMappingRegex implements Serializable {
  Pattern bluray;
  Pattern dvd;
  Pattern digital;
  public ImportMappingFormat(String name, String headerRegex, String valueRegex) {
    super(name, headerRegex, valueRegex);
    bluray = Pattern.compile("bluray|blu-ray", Pattern.CASE_INSENSITIVE);
    dvd = Pattern.compile("dvd", Pattern.CASE_INSENSITIVE);
    digital = Pattern.compile("digital", Pattern.CASE_INSENSITIVE);
  }
  /**
   * Checks Blu-ray, then DVD, then digital by case-insensitive substring, so "Blu-ray + DVD" gives
   * BLURAY and unrecognised text gives OTHER.
   */
  public String stringToValue(String string) {
    // bluray, dvd, digital, other
    if (bluray.matcher(string).find())
      return Format.BLURAY.name();
    if (dvd.matcher(string).find())
      return Format.DVD.name();
    if (digital.matcher(string).find())
      return Format.DIGITAL.name();
    return Format.OTHER.name();
  }
}
