/*
 * The two kinds of catalogue entry, each with the label that toString returns.
 */
package ca.elnoren.catalogue.model;

public enum EntityType {
    MOVIE("Movie"), TV("TV");

    private final String readable;

    EntityType(String readable) {
        this.readable = readable;
    }

    /** Label shown in the type filter. */
    @Override
    public String toString() {
        return readable;
    }
}
