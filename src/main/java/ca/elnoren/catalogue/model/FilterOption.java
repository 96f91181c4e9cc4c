/*
 * Lists the fields the catalogue list can be filtered on, each with a label, an optional input
 * hint and the Java type of its value. isNumeracle chooses the kind of filter from that type.
 * entityToObject reads the value from an entity, and FilterProperty.contains tests that value.
 */
package ca.elnoren.catalogue.model;

import com.omertron.themoviedbapi.model.Genre;

/** What the list can be filtered on; clss is the type of entityToObject's value. */
public enum FilterOption {
    GENRE("Genre", null, Genre.class),
    FORMAT("Format", null, Format.class),
    ENTITYTYPE("Type", null, EntityType.class),
    LOCATION("Location", null, String.class),
    RUNTIME("Runtime", "Minutes", Integer.class),
    BUDGET("Budget", "Dollars", Long.class),
    REVENUE("Revenue", "Dollars", Long.class),
    MYRATING("Your Rating", "Stars (1-5)", Integer.class),
    OTHERRATING("Other Rating", "Rating (0-10)", Float.class);

    public final String readableString;
    public final String hint;
    public final Class<?> clss;

    FilterOption(String readableString, String hint, Class<?> clss) {
        this.readableString = readableString;
        this.hint = hint;
        this.clss = clss;
    }

    /** Numeric options get the min/max dialog; the others a checkbox list. */
    public boolean isNumeracle() {
        // Integer, Long and Float are Number subclasses, while Genre, Format, EntityType and
        // String are not.
        return Number.class.isAssignableFrom(clss);
    }

    /** The entity's value for this option (the genre list for GENRE). */
    public Object entityToObject(Entity e) {
        switch (this) {
            case GENRE: return e.genres;
            case FORMAT: return e.format;
            case ENTITYTYPE: return e.getEntityType();
            case LOCATION: return e.location;
            // The primitive fields are boxed here, matching clss.
            case RUNTIME: return e.runtime;
            case BUDGET: return e.budget;
            case REVENUE: return e.revenue;
            case MYRATING: return e.myRating;
            // default handles OTHERRATING, the last constant; a new constant without its own case
            // would also land here.
            default: return e.otherRating;
        }
    }
}
