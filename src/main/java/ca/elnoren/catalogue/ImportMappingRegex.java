/*
 * A mapping driven by two optional case-insensitive patterns, one for header cells and one for
 * data cells, that passes cell text through unchanged.
 */
package ca.elnoren.catalogue;

import java.io.Serializable;
import java.util.regex.Pattern;

class ImportMappingRegex extends ImportMapping implements Serializable {
  Pattern headerRegex = null;
  Pattern valueRegex = null;
  public ImportMappingRegex(String name, String headerRegex, String valueRegex) {
    super(name);
    if (headerRegex != null)
      this.headerRegex = Pattern.compile(headerRegex, Pattern.CASE_INSENSITIVE);
    if (valueRegex != null)
      this.valueRegex = Pattern.compile(valueRegex, Pattern.CASE_INSENSITIVE);
  }

  @Override
  public boolean headerMatches(String string) {
    // find() matches anywhere in the text, so "Movie Title" matches "title|name"; a null pattern
    // never matches.
    return headerRegex != null && headerRegex.matcher(string).find();
  }

  @Override
  public boolean valueMatches(String string) {
    return valueRegex != null && valueRegex.matcher(string).find();
  }

  @Override
  public String stringToValue(String string) {
    return string;
  }

}
