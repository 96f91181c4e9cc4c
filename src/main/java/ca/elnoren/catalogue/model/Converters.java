/*
 * Converts FileRevision's non-column types to text for Room: an Account becomes its name, and
 * entity lists, id lists and EntityUpdates become JSON through one shared Jackson mapper. Each
 * pair maps null to null in both directions. A JSON failure is rethrown unchecked, so a bad row
 * makes the Room call fail instead of loading as null.
 */
package ca.elnoren.catalogue.model;

import android.accounts.Account;
import android.arch.persistence.room.TypeConverter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/** Room column converters; an account is kept as its Google account name. */
public class Converters {
    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves every conversion.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @TypeConverter
    public static String accountToString(Account account) {
        return account == null ? null : account.name;
    }

    @TypeConverter
    public static Account accountFromString(String name) {
        // Only the name is stored, so any account comes back with type com.google, whatever its
        // type was.
        return name == null ? null : new Account(name, "com.google");
    }

    @TypeConverter
    public static String entitiesToString(List<Entity> entities) {
        return write(entities);
    }

    @TypeConverter
    public static List<Entity> entitiesFromString(String json) {
        // The anonymous TypeReference keeps the element type, so the list holds Entity objects and
        // not plain maps.
        return read(json, new TypeReference<List<Entity>>() { });
    }

    @TypeConverter
    public static String idsToString(List<String> ids) {
        return write(ids);
    }

    @TypeConverter
    public static List<String> idsFromString(String json) {
        return read(json, new TypeReference<List<String>>() { });
    }

    @TypeConverter
    public static String updatesToString(EntityUpdates updates) {
        return write(updates);
    }

    @TypeConverter
    public static EntityUpdates updatesFromString(String json) {
        return read(json, new TypeReference<EntityUpdates>() { });
    }

    private static String write(Object value) {
        try {
            return value == null ? null : mapper.writeValueAsString(value);
        } catch (IOException e) {
            // IOException is checked and Room's converter signatures can't declare it, so it is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    private static <T> T read(String json, TypeReference<T> type) {
        try {
            return json == null ? null : mapper.readValue(json, type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
