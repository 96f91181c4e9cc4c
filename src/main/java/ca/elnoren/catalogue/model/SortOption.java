/*
 * Each constant is a Comparator<Entity> that takes one field through key and compares the two keys
 * by their natural order, with null keys sorting before any value.
 */
package ca.elnoren.catalogue.model;

import java.util.Comparator;
import java.util.Locale;

/**
 * Ascending order by one field (names case-insensitive, missing values first). The list shows
 * options other than NAME reversed by default, e.g. newest added first.
 */
public enum SortOption implements Comparator<Entity> {
    NAME, DATEADDED, RELEASEDATE, BUDGET, RUNTIME, REVENUE, MYRATING, OTHERRATING, LOCATION;

    private Comparable<?> key(Entity e) {
        switch (this) {
            // Lower-cased in the default locale, so "apple" sorts before "Banana" regardless of
            // case.
            case NAME: return e.name == null ? null : e.name.toLowerCase(Locale.getDefault());
            case DATEADDED: return e.dateAdded;
            case RELEASEDATE: return e.releaseDate;
            case BUDGET: return e.budget;
            case RUNTIME: return e.runtime;
            case REVENUE: return e.revenue;
            case MYRATING: return e.myRating;
            case OTHERRATING: return e.otherRating;
            default: return e.location == null ? null : e.location.toLowerCase(Locale.getDefault());
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Entity a, Entity b) {
        Comparable x = key(a);
        Comparable y = key(b);
        // Two nulls compare equal. For example, a null dateAdded against any date gives -1, so
        // that entity sorts first.
        if (x == null) return y == null ? 0 : -1;
        if (y == null) return 1;
        return x.compareTo(y);
    }
}
