/*
 * A Room row holding one queued edit to a Drive catalogue file, keyed by file id and account;
 * Converters stores its list and update columns as JSON. apply replays the edit on a list of
 * entities in a fixed order: additions, then deletions, then changes.
 */
package ca.elnoren.catalogue.model;

import android.accounts.Account;
import android.arch.persistence.room.PrimaryKey;

import java.util.Iterator;
import java.util.List;

/**
 * One pending change to a catalogue file: added entities, deleted ids or changed keys (one of them
 * per row). The sync writes it into the Drive file and then deletes the row.
 */
@android.arch.persistence.room.Entity
public class FileRevision {
    /**
     * Room fills this in on insert, and its increasing order is what the DAO sorts by so edits are
     * replayed in sequence.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String fileId;
    private Account account;
    private List<Entity> added;
    private List<String> deleted;
    private EntityUpdates changed;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public List<Entity> getAdded() { return added; }
    public void setAdded(List<Entity> added) { this.added = added; }
    public List<String> getDeleted() { return deleted; }
    public void setDeleted(List<String> deleted) { this.deleted = deleted; }
    public EntityUpdates getChanged() { return changed; }
    public void setChanged(EntityUpdates changed) { this.changed = changed; }

    /** Applies this change to the list in place. */
    public void apply(List<Entity> entities) {
        if (added != null) {
            // Entities are equal by id: one already there is replaced, so a second apply adds no copy.
            entities.removeAll(added);
            // addAll appends, so a replaced entity moves to the end of the list.
            entities.addAll(added);
        }
        if (deleted != null) {
            // An explicit iterator is used because removing inside a for-each loop would throw;
            // deleted.contains scans the id list once per entity.
            for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
                if (deleted.contains(it.next().id)) it.remove();
            }
        }
        // Changes run last, so they also reach entities added in the same revision.
        if (changed != null) changed.apply(entities);
    }
}
