/*
 * Persists Request entities. RequestCursor.put gathers requestId, header, json and level, writes
 * them in one native call, and stores the returned key into the entity's long id. The property ids
 * come from Request_, and Factory builds a cursor for each transaction.
 */
package com.velrito.qchat.network.websocket.core;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class RequestCursor extends Cursor<Request> {
    private static final Request_.RequestIdGetter ID_GETTER = Request_.__ID_GETTER;
    private static final int __ID_requestId = Request_.requestId.id;
    private static final int __ID_header = Request_.header.id;
    private static final int __ID_json = Request_.json.id;
    private static final int __ID_level = Request_.level.id;

    @Override
    public final long getId(Request entity) {
        return ID_GETTER.getId(entity);
    }

    public RequestCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Request_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Request entity) {
        String requestId = entity.getRequestId();
        // Each null string gets slot id 0, so the native side skips it instead of storing it.
        int __id = requestId != null ? __ID_requestId : 0;
        String header = entity.getHeader();
        int __id3 = header != null ? __ID_header : 0;
        String json = entity.getJson();
        int __id4 = json != null ? __ID_json : 0;
        // Flag 3 makes this single call both first and complete. Each value travels with its own
        // property id, so slot order need not match property order. level goes in a long slot, and
        // entity.getId() is the key, where 0 asks for a new one.
        long __assignedId = collect313311(this.cursor, entity.getId(), 3, __id, requestId, __id3, header, __id4, json, 0, null, __ID_level, entity.getLevel(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Keeps the key on the entity so a later put updates this record.
        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Request> {
        @Override
        public Cursor<Request> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RequestCursor(tx, cursor, boxStore);
        }
    }
}
