/*
 * Holds one catalogue item, a movie or a TV season, as public fields that Jackson reads and writes
 * as one JSON object. That JSON tree is the common form for comparison. refreshInfo merges newer
 * TMDb values through it, getChangedFields diffs two versions with it, fullHashCode hashes it, and
 * EntityUpdates writes stored changes back through update. Entities are equal by id alone, which
 * FileRevision.apply relies on to replace existing entries. The remaining helpers format dates,
 * money, names and crew for display, and score ranks search hits.
 */
package ca.elnoren.catalogue.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.omertron.themoviedbapi.model.AbstractIdName;
import com.omertron.themoviedbapi.model.Genre;
import com.omertron.themoviedbapi.model.MovieDb;
import com.omertron.themoviedbapi.model.PersonCast;
import com.omertron.themoviedbapi.model.PersonCrew;
import com.omertron.themoviedbapi.model.ProductionCompany;
import com.omertron.themoviedbapi.model.Trailer;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One movie or TV season of a catalogue; one JSON line of the file. The JSON property names are
 * the public field names plus "entityType". Helper methods are not properties (getters are not
 * auto-detected), so any default ObjectMapper round-trips it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Entity implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared mapper for the tree conversions; it follows the class annotations, so null fields
     * never appear as keys in any tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Keys a refresh from TMDb may change; user fields (format, rating, comment, ...) stay. */
    private static final String[] REFRESHED = {"name", "releaseDate", "summary", "tagline", "homepage",
            "posterPath", "genres", "companies", "runtime", "budget", "revenue", "otherRating", "trailers",
            "cast", "crew"};

    public String id;
    public String name;
    public Date releaseDate;
    public Date dateAdded;
    public String posterPath;
    public Format format;
    public String barcode;
    public String comment;
    public String summary;
    public String tagline;
    public String homepage;
    /** Who it is lent to; null or empty = not lent. */
    public String location;
    /**
     * getDisplayName adds a season suffix only when this is above 0.
     */
    public int season;
    /** 0 = none. */
    public int tmdbId;
    /** null for movies. */
    public String tvdbId;
    /** 0..5, 0 = unrated. */
    public int myRating;
    public float otherRating;
    public int runtime;
    public long budget;
    public long revenue;
    public List<Genre> genres;
    public List<ProductionCompany> companies;
    public List<Trailer> trailers;
    public List<PersonCast> cast;
    public List<PersonCrew> crew;

    /**
     * The field is private, so the annotation is what makes it appear in JSON as entityType; it
     * defaults to MOVIE when the key is absent.
     */
    @JsonProperty
    private EntityType entityType = EntityType.MOVIE;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public static Entity fromTmdb(MovieDb m) {
        // Only TMDb fields are copied, so id, format, dateAdded, location and the ratings stay
        // unset apart from otherRating.
        Entity e = new Entity();
        e.tmdbId = m.getId();
        e.name = m.getTitle();
        try {
            // SimpleDateFormat.parse throws on null as well as on empty or malformed text, and
            // every such case leaves releaseDate null.
            e.releaseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(m.getReleaseDate());
        } catch (Exception ex) {
            // missing or empty release date
        }
        e.summary = m.getOverview();
        e.tagline = m.getTagline();
        e.homepage = m.getHomepage();
        e.posterPath = m.getPosterPath();
        e.genres = m.getGenres();
        e.companies = m.getProductionCompanies();
        e.runtime = m.getRuntime();
        e.budget = m.getBudget();
        e.revenue = m.getRevenue();
        e.otherRating = m.getVoteAverage();
        return e;
    }

    /** Shallow copy: each season copy gets its own season, posterPath and releaseDate fields. */
    @Override
    public Entity clone() {
        try {
            return (Entity) super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't be reached while the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    public boolean isManual() {
        // True only when neither a TMDb id nor a TheTVDB id is set.
        return tmdbId == 0 && tvdbId == null;
    }

    /** TV seasons read "Name: Season N", as in imported titles. */
    public String getDisplayName() {
        String suffix = ": Season " + season;
        // The endsWith test prevents a doubled suffix: "Show" with season 2 becomes "Show: Season
        // 2", while "Show: Season 2" is returned unchanged.
        if (entityType == EntityType.TV && season > 0 && name != null && !name.endsWith(suffix)) {
            return name + suffix;
        }
        return name;
    }

    public String getDateString() {
        // Formatted in the device's default locale; the result is an empty string, not null, when
        // the date is unknown.
        return releaseDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(releaseDate);
    }

    public String runtimeString() {
        // An unset runtime shows as "0 min".
        return runtime + " min";
    }

    public String budgetString() {
        return money(budget);
    }

    public String revenueString() {
        return money(revenue);
    }

    public String genreString() {
        return names(genres);
    }

    public String companiesString() {
        return names(companies);
    }

    public String locationString() {
        return location == null ? "" : location;
    }

    public List<String> directors() {
        return crewNames("Directing");
    }

    public List<String> writers() {
        return crewNames("Writing");
    }

    /**
     * Search rank: -1 no match; 0 name equal, 1 name starts with, 2 name contains, 3 a genre
     * contains, 4 a cast name contains the term (case-insensitive).
     */
    public int score(String term) {
        // Both sides are lowercased with the same locale so the comparisons agree. A null term
        // throws, and an empty or all-space term gives 1 for any non-empty name.
        String t = term.trim().toLowerCase(Locale.getDefault());
        if (name != null) {
            String n = name.toLowerCase(Locale.getDefault());
            // Tests run in rank order, so the first hit is the best: "star" against "Star Wars"
            // returns 1 without looking at genres or cast.
            if (n.equals(t)) return 0;
            if (n.startsWith(t)) return 1;
            if (n.contains(t)) return 2;
        }
        if (genres != null) {
            for (Genre g : genres) {
                if (g.getName() != null && g.getName().toLowerCase(Locale.getDefault()).contains(t)) return 3;
            }
        }
        if (cast != null) {
            for (PersonCast c : cast) {
                if (c.getName() != null && c.getName().toLowerCase(Locale.getDefault()).contains(t)) return 4;
            }
        }
        return -1;
    }

    /**
     * Takes the TMDb-derived values of a fresh fetch (those it has; a chosen poster is kept) into
     * this entity and returns only the keys that changed, with their JSON values.
     */
    public Map<String, JsonNode> refreshInfo(Entity fresh) {
        // Both sides become JSON trees, so lists and dates compare by value; a field null in fresh
        // has no key and is skipped.
        ObjectNode now = MAPPER.valueToTree(this);
        ObjectNode next = MAPPER.valueToTree(fresh);
        Map<String, JsonNode> changes = new HashMap<>();
        for (String key : REFRESHED) {
            JsonNode v = next.get(key);
            // A posterPath already set is never replaced, even when the fresh one differs.
            if (key.equals("posterPath") && posterPath != null) continue;
            // Primitive fields such as runtime, budget or otherRating are never null, so a fresh 0
            // counts as a value and replaces a different stored one.
            if (v != null && !v.equals(now.get(key))) {
                changes.put(key, v);
            }
        }
        // Only the changed keys are written back, so afterwards this entity holds exactly the
        // returned values for those keys.
        update(MAPPER.createObjectNode().setAll(changes));
        return changes;
    }

    /** Sets the given JSON properties on this entity in place. */
    void update(JsonNode values) {
        try {
            // readerForUpdating sets only the properties present in values and leaves the rest; a
            // JSON null sets an object field to null.
            MAPPER.readerForUpdating(this).readValue(values);
        } catch (IOException e) {
            // A value of the wrong shape for its field comes out as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Hash of the whole JSON form: equal for content-identical entities. */
    public int fullHashCode() {
        // Unlike hashCode, which uses only id, this changes whenever any serialized field changes,
        // because ObjectNode hashes by content.
        return MAPPER.valueToTree(this).hashCode();
    }

    /** One ChangedField per JSON property that differs from this (older) version, id excluded. */
    public List<ChangedField> getChangedFields(Entity after) {
        ObjectNode a = MAPPER.valueToTree(this);
        ObjectNode b = MAPPER.valueToTree(after);
        // The TreeSet joins the keys of both trees and sorts them, so fields come out in
        // alphabetical order, and a key present on only one side is still compared.
        Set<String> keys = new TreeSet<>();
        for (Iterator<String> it = a.fieldNames(); it.hasNext(); ) keys.add(it.next());
        for (Iterator<String> it = b.fieldNames(); it.hasNext(); ) keys.add(it.next());
        keys.remove("id");
        List<ChangedField> fields = new ArrayList<>();
        for (String key : keys) {
            JsonNode x = a.get(key);
            JsonNode y = b.get(key);
            // A key missing on one side counts as a difference, and text shows the missing side as
            // "".
            if (x == null ? y != null : !x.equals(y)) {
                fields.add(new ChangedField(key, text(x), text(y)));
            }
        }
        return fields;
    }

    private static String text(JsonNode n) {
        if (n == null || n.isNull()) return "";
        // Strings, numbers and booleans give their plain text without quotes, and lists and
        // objects give compact JSON. releaseDate shows as epoch milliseconds, the mapper's default
        // form for dates.
        return n.isValueNode() ? n.asText() : n.toString();
    }

    private static String money(long amount) {
        // Always US dollars with no cents: 1500000 gives "$1,500,000".
        NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
        f.setMaximumFractionDigits(0);
        return f.format(amount);
    }

    /**
     * Joins the getName values with ", ". A null list gives "", and a null name appends "null".
     */
    private static String names(List<? extends AbstractIdName> list) {
        StringBuilder b = new StringBuilder();
        if (list != null) {
            for (AbstractIdName item : list) {
                if (b.length() > 0) b.append(", ");
                b.append(item.getName());
            }
        }
        return b.toString();
    }

    private List<String> crewNames(String department) {
        // The LinkedHashSet drops a name listed more than once in the department and keeps the
        // crew's order.
        Set<String> names = new LinkedHashSet<>();
        if (crew != null) {
            for (PersonCrew c : crew) {
                // The department match ignores case, and a crew member with no department never
                // matches.
                if (department.equalsIgnoreCase(c.getDepartment())) {
                    names.add(c.getName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    @Override
    public boolean equals(Object o) {
        // Only id counts, so two versions of one entry are equal and removeAll treats them as the
        // same; two entities with null ids are also equal.
        if (!(o instanceof Entity)) return false;
        String other = ((Entity) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
