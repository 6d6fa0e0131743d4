/*
 * Writes a Message entity into the ObjectBox store by spreading its twenty-one non-key properties
 * over five native collect calls on one cursor. The constants read each property's store ID from
 * Message_ once. put maps null strings to an ID of zero so their slots are skipped, and the last
 * call returns the primary key, which is copied back onto the entity. Factory is how Message_
 * hands out new cursors.
 */
package com.velrito.qchat.chat.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Message: writes the entity's properties to the store in batched collect calls.
 */
public final class MessageCursor extends Cursor<Message> {
    /**
     * The collect calls key on property IDs, not ordinals; for example __ID_url resolves to 24,
     * while url's ordinal in Message_ is 6.
     */
    private static final Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;
    private final static int __ID_id = Message_.id.id;
    private final static int __ID_version = Message_.version.id;
    private final static int __ID_sendTime = Message_.sendTime.id;
    private final static int __ID_readTime = Message_.readTime.id;
    private final static int __ID_content = Message_.content.id;
    private final static int __ID_url = Message_.url.id;
    private final static int __ID_sessionId = Message_.sessionId.id;
    private final static int __ID_sessionType = Message_.sessionType.id;
    private final static int __ID_sender = Message_.sender.id;
    private final static int __ID_source = Message_.source.id;
    private final static int __ID_status = Message_.status.id;
    private final static int __ID_type = Message_.type.id;
    private final static int __ID_destroy = Message_.destroy.id;
    private final static int __ID_anonymous = Message_.anonymous.id;
    private final static int __ID_urgent = Message_.urgent.id;
    private final static int __ID_describe1 = Message_.describe1.id;
    private final static int __ID_describe2 = Message_.describe2.id;
    private final static int __ID_describe3 = Message_.describe3.id;
    private final static int __ID_describe4 = Message_.describe4.id;
    private final static int __ID_describe5 = Message_.describe5.id;
    private final static int __ID_describe6 = Message_.describe6.id;

    /**
     * Reads the key through the getter shared with Message_, so it is the same long that put
     * writes back onto the entity.
     */
    @Override
    public final long getId(Message entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Binds this cursor to the shared Message_ metadata; the transaction and native cursor handle
     * come from the caller, such as Factory.
     */
    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Message_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Message entity) {
        String id = entity.getId();
        // A property ID of zero marks the slot as empty, so a null id is left unset rather than
        // stored.
        int __id1 = id != null ? __ID_id : 0;
        String version = entity.getVersion();
        int __id2 = version != null ? __ID_version : 0;
        String content = entity.getContent();
        int __id3 = content != null ? __ID_content : 0;
        String url = entity.getUrl();
        int __id4 = url != null ? __ID_url : 0;

        // Flag 1 opens a multi-call write. The key argument stays 0 because only the closing call
        // carries the real primary key. Each call takes four strings, so the other eight strings
        // need two more calls.
        collect400000(cursor, 0, 1, __id1, id, __id2, version, __id3, content, __id4, url);
        String sessionId = entity.getSessionId();
        int __id5 = sessionId != null ? __ID_sessionId : 0;
        String sender = entity.getSender();
        int __id6 = sender != null ? __ID_sender : 0;
        String describe1 = entity.getDescribe1();
        int __id7 = describe1 != null ? __ID_describe1 : 0;
        String describe2 = entity.getDescribe2();
        int __id8 = describe2 != null ? __ID_describe2 : 0;

        // Flag 0 continues the write opened above, adding four more strings to the same record.
        collect400000(cursor, 0, 0, __id5, sessionId, __id6, sender, __id7, describe1, __id8, describe2);
        String describe3 = entity.getDescribe3();
        int __id9 = describe3 != null ? __ID_describe3 : 0;
        String describe4 = entity.getDescribe4();
        int __id10 = describe4 != null ? __ID_describe4 : 0;
        String describe5 = entity.getDescribe5();
        int __id11 = describe5 != null ? __ID_describe5 : 0;
        String describe6 = entity.getDescribe6();
        int __id12 = describe6 != null ? __ID_describe6 : 0;

        collect400000(cursor, 0, 0, __id9, describe3, __id10, describe4, __id11, describe5, __id12, describe6);
        // All string and byte slots are zeroed here, so this call carries only numbers: sendTime,
        // readTime and sessionType fill the three long slots, and source, status and type fill the
        // three int slots. sessionType is widened to long as a result.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_sendTime, entity.getSendTime(), __ID_readTime, entity.getReadTime(), __ID_sessionType, entity.getSessionType(), __ID_source, entity.getSource(), __ID_status, entity.getStatus(), __ID_type, entity.getType(), 0, 0, 0, 0);
        // Flag 2 completes the record. Only this call passes the entity's primary key, and it
        // returns the key the store used. Booleans become 1 or 0 because these slots take longs.
        long __assignedId = collect004000(cursor, entity.getPrimaryKey(), 2, __ID_destroy, entity.getDestroy(), __ID_anonymous, entity.getAnonymous() ? 1 : 0, __ID_urgent, entity.getUrgent() ? 1 : 0, 0, 0);
        // Keeping the returned key on the entity lets a later put of the same object target that
        // record.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }
    @Internal
    static final class Factory implements CursorFactory<Message> {
        @Override
        public Cursor<Message> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MessageCursor(tx, cursor, boxStore);
        }
    }

}
