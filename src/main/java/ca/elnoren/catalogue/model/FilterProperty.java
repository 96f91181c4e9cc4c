/*
 * Holds the state of one filter for one FilterOption: bounds for numeric options, excluded names
 * for genres and locations, and excluded enum constants for format and type. clone copies the
 * sets, so an edited copy never changes the original. contains decides whether to exclude the
 * value that filterOption.entityToObject reads from an entity.
 */
package ca.elnoren.catalogue.model;

import com.omertron.themoviedbapi.model.Genre;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * One active filter. stringValues (GENRE, LOCATION) and values (enum options) hold the unchecked,
 * i.e. excluded, values; min and max bound numeric options, -1 meaning no bound.
 */
public class FilterProperty implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public FilterOption filterOption;
    /**
     * -1 marks no bound, so a bound of exactly -1 can't be set.
     */
    public int min = -1;
    public int max = -1;
    public Set<String> stringValues = new HashSet<>();
    public Set<Enum<?>> values = new HashSet<>();

    public FilterProperty(FilterOption filterOption) {
        this.filterOption = filterOption;
    }

    /** Copies the sets too, so changes to the copy leave this one as it is. */
    @Override
    public FilterProperty clone() {
        try {
            // super.clone shares filterOption and copies min and max.
            FilterProperty p = (FilterProperty) super.clone();
            p.stringValues = new HashSet<>(stringValues);
            p.values = new HashSet<>(values);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when an entity with this value (filterOption.entityToObject) is filtered out: a number
     * outside min/max, an unchecked location ("" for none) or enum value, or genres that are all
     * unchecked. Entities with no genres are kept, since no box stands for them.
     */
    public boolean contains(Object value) {
        if (filterOption.isNumeracle()) {
            // A null value is always kept.
            if (value == null) return false;
            // Compared as a double, so Integer, Long and Float share one test: with min 90 and max
            // 120, a runtime of 135 is out, while 90 and 120 are in.
            double v = ((Number) value).doubleValue();
            return (min != -1 && v < min) || (max != -1 && v > max);
        }
        if (filterOption == FilterOption.GENRE) {
            Collection<?> genres = (Collection<?>) value;
            if (genres == null || genres.isEmpty()) return false;
            for (Object g : genres) {
                // One checked genre is enough to keep the entity: with Drama unchecked, a Drama
                // and Crime entity stays and a Drama-only one goes.
                if (!stringValues.contains(((Genre) g).getName())) return false;
            }
            return true;
        }
        if (filterOption == FilterOption.LOCATION) {
            return stringValues.contains(value == null ? "" : value);
        }
        // FORMAT and ENTITYTYPE land here; a null format is kept unless null itself was added to
        // values.
        return values.contains(value);
    }
}
