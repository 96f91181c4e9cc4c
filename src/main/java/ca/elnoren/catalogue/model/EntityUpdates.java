/*
 * Holds one pending bulk edit as plain data, so Jackson can store it in a revision row and it can
 * later be applied to a loaded entity list. apply builds one JSON object from the map and passes
 * it to Entity.update for each entity whose id is listed.
 */
package ca.elnoren.catalogue.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pending change: set each key (an Entity JSON property) to its value on every entity whose id
 * is in ids. A plain Jackson bean, stored as JSON in a FileRevision.
 */
public class EntityUpdates {
    public Set<String> ids;
    public Map<String, JsonNode> updates;

    /**
     * Jackson uses this constructor when it reads a stored row.
     */
    public EntityUpdates() {
    }

    /** Copies both, so a caller's later changes to its set (e.g. a cleared selection) don't leak in. */
    public EntityUpdates(Set<String> ids, Map<String, JsonNode> updates) {
        // Passing null ids or null updates throws here.
        this.ids = new HashSet<>(ids);
        this.updates = new HashMap<>(updates);
    }

    /** Applies the updates in place; a null value clears the field. */
    public void apply(List<Entity> entities) {
        ObjectNode values = JsonNodeFactory.instance.objectNode();
        // Built once outside the loop, so every matching entity reads the same values.
        values.setAll(updates);
        for (Entity e : entities) {
            // Entities that aren't listed, including those with a null id unless null is in ids,
            // are left unchanged.
            if (ids.contains(e.id)) {
                e.update(values);
            }
        }
    }
}
