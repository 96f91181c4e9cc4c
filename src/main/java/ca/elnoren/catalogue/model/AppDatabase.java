/*
 * Room database holding the FileRevision table, with its non-column types converted by Converters.
 * It is handed out as one instance per process.
 */
package ca.elnoren.catalogue.model;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

/** The local store of pending revisions. Queries must run off the main thread. */
@Database(entities = FileRevision.class, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Built on the first call to getAppDatabase and then shared by every caller.
     */
    private static AppDatabase instance;

    public abstract FileRevisionDao fileRevisionDao();

    /**
     * synchronized so two threads making the first call at once can't build two databases; the
     * application context keeps the instance from holding an activity.
     */
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "revisions.db").build();
        }
        return instance;
    }
}
