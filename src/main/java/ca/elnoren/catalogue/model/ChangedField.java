/*
 * Holds one row of a version comparison as built by Entity.getChangedFields, where a missing value
 * is an empty string, not null.
 */
package ca.elnoren.catalogue.model;

/** One differing field between two versions of an entity, values as display text. */
public class ChangedField {
    public String field;
    public String before;
    public String after;

    public ChangedField(String field, String before, String after) {
        this.field = field;
        this.before = before;
        this.after = after;
    }
}
