/*
 * Writes a Session entity into the ObjectBox store with one native collect call that covers all
 * eight non-key properties, then copies the returned primary key onto the entity. Property IDs
 * come from Session_, and Factory is how Session_ produces these cursors.
 */
package com.velrito.qchat.chat.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Session: writes the entity's properties to the store in a single collect call.
 */
public final class SessionCursor extends Cursor<Session> {
    private static final Session_.SessionIdGetter ID_GETTER = Session_.__ID_GETTER;
    private final static int __ID_id = Session_.id.id;
    private final static int __ID_type = Session_.type.id;
    private final static int __ID_readTime = Session_.readTime.id;
    private final static int __ID_lastInput = Session_.lastInput.id;
    private final static int __ID_destroy = Session_.destroy.id;
    private final static int __ID_anonymous = Session_.anonymous.id;
    private final static int __ID_urgent = Session_.urgent.id;
    private final static int __ID_atTime = Session_.atTime.id;

    @Override
    public final long getId(Session entity) {
        return ID_GETTER.getId(entity);
    }

    public SessionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Session_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Session entity) {
        String id = entity.getId();
        // A null string gets ID 0, so the store leaves that slot unset.
        int __id1 = id != null ? __ID_id : 0;
        String lastInput = entity.getLastInput();
        int __id2 = lastInput != null ? __ID_lastInput : 0;

        // Flag 3 opens and completes the record in this single call, which also carries the
        // primary key. Two of the three string slots are used. readTime, atTime and type fill the
        // long slots, while destroy, anonymous and urgent fill the int slots, with booleans as 1
        // or 0.
        long __assignedId = collect313311(cursor, entity.getPrimaryKey(), 3, __id1, id, __id2, lastInput, 0, null, 0, null, __ID_readTime, entity.getReadTime(), __ID_atTime, entity.getAtTime(), __ID_type, entity.getType(), __ID_destroy, entity.getDestroy(), __ID_anonymous, entity.getAnonymous() ? 1 : 0, __ID_urgent, entity.getUrgent() ? 1 : 0, 0, 0, 0, 0);
        // Keeping the returned key on the entity makes the next put of this object target the same
        // record.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }
    @Internal
    static final class Factory implements CursorFactory<Session> {
        @Override
        public Cursor<Session> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SessionCursor(tx, cursor, boxStore);
        }
    }

}
