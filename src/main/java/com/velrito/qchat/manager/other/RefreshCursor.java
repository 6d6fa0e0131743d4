/*
 * Persists Refresh entities, which hold only a string id and an int type besides their key.
 * RefreshCursor.put sends both values in one native call and writes the assigned key back onto the
 * entity. The property ids come from Refresh_, and Factory builds a cursor for each transaction.
 */
package com.velrito.qchat.manager.other;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class RefreshCursor extends Cursor<Refresh> {
    private static final Refresh_.RefreshIdGetter ID_GETTER = Refresh_.__ID_GETTER;
    private static final int __ID_id = Refresh_.id.id;
    private static final int __ID_type = Refresh_.type.id;

    @Override
    public final long getId(Refresh entity) {
        return ID_GETTER.getId(entity);
    }

    public RefreshCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Refresh_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Refresh entity) {
        String id = entity.getId();
        // A property id of 0 makes the native side skip the slot, so a null id is not stored.
        int __id = id != null ? __ID_id : 0;
        // Flag 3 marks this single call as both first and complete. Every unused slot gets id 0,
        // and type travels in the first long slot.
        long __assignedId = collect313311(this.cursor, entity.getPrimaryKey(), 3, __id, id, 0, null, 0, null, 0, null, __ID_type, entity.getType(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Keeps the key on the entity so a later put updates this record.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }


    @Internal
    static final class Factory implements CursorFactory<Refresh> {
        @Override
        public Cursor<Refresh> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RefreshCursor(tx, cursor, boxStore);
        }
    }
}
