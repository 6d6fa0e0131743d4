/*
 * Persists Collection entities into an ObjectBox store. CollectionCursor.put reads each field from
 * the entity, passes the fields to the native cursor in two calls, and writes the key the store
 * returned back onto the entity. The property ids come from the static fields of Collection_, so
 * the cursor and that class must agree. Factory lets the store build a cursor for each
 * transaction.
 */
package com.velrito.qchat.manager.collection;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class CollectionCursor extends Cursor<Collection> {
    /**
     * Cached once so that getId reads the key through Collection_'s getter without looking it up
     * on each call.
     */
    private static final Collection_.CollectionIdGetter ID_GETTER = Collection_.__ID_GETTER;
    private static final int __ID_id = Collection_.id.id;
    private static final int __ID_createdTime = Collection_.createdTime.id;
    private static final int __ID_targetId = Collection_.targetId.id;
    private static final int __ID_type = Collection_.type.id;
    private static final int __ID_sender = Collection_.sender.id;
    private static final int __ID_snapshot = Collection_.snapshot.id;

    @Override
    public final long getId(Collection entity) {
        return ID_GETTER.getId(entity);
    }

    public CollectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Collection_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Collection entity) {
        String id = entity.getId();
        // A property id of 0 tells the native side to skip that slot, so a null string is left out
        // of the record rather than stored.
        int __id = id != null ? __ID_id : 0;
        String targetId = entity.getTargetId();
        int __id3 = targetId != null ? __ID_targetId : 0;
        String sender = entity.getSender();
        int __id5 = sender != null ? __ID_sender : 0;
        String snapshot = entity.getSnapshot();
        int __id6 = snapshot != null ? __ID_snapshot : 0;
        // First of two calls (flag 1): it stages the four string fields and passes key 0, because
        // the record is only committed by the closing call.
        collect400000(this.cursor, 0, 1, __id, id, __id3, targetId, __id5, sender, __id6, snapshot);
        // Closing call (flag 2): it adds createdTime and type, both passed as long values, and
        // commits the record under getPrimaryKey(). A key of 0 lets the store pick a new key, and
        // the key actually used is returned.
        long __assignedId = collect004000(this.cursor, entity.getPrimaryKey(), 2, __ID_createdTime, entity.getCreatedTime(), __ID_type, entity.getType(), 0, 0, 0, 0);
        // Writing the key back means a later put of the same object updates this record instead of
        // inserting another one.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }


    @Internal
    static final class Factory implements CursorFactory<Collection> {
        @Override
        public Cursor<Collection> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CollectionCursor(tx, cursor, boxStore);
        }
    }
}
