/*
 * Room data access for the revision queue: inserts one row, loads one file's rows or all rows
 * ordered by generated id, and deletes rows once they are written out.
 */
package ca.elnoren.catalogue.model;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

/** The pending revisions, always in insertion order. */
@Dao
public interface FileRevisionDao {
    @Insert
    long insertOne(FileRevision revision);

    @Query("SELECT * FROM FileRevision WHERE fileId = :fileId ORDER BY id")
    List<FileRevision> loadByFile(String fileId);

    @Query("SELECT * FROM FileRevision ORDER BY id")
    List<FileRevision> loadAll();

    /**
     * Deletes by primary key, so each object must carry the id it was loaded with.
     */
    @Delete
    void delete(List<FileRevision> revisions);
}
