/*
 * Holds one imported column: its text lines, mapping and number.
 */
package ca.elnoren.catalogue;

import java.util.ArrayList;
import java.util.List;

public class ImportColumn {
    public List<String> lines = new ArrayList();
    public ImportMapping mapping;
    public int number;
}
