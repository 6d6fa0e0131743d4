/*
 * Describes the Message entity to ObjectBox: its entity ID and names, one Property per stored
 * field, which property is the primary key, how to read an entity's key and which factory creates
 * its cursors. MessageCursor copies property IDs from these Property objects when it loads. Each
 * EntityInfo getter returns one of the static fields, so every caller sees the same objects.
 */
package com.velrito.qchat.chat.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Message". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Message_ implements EntityInfo<Message> {

// @formatter:off
    /** Value of the unique (per entity) ID of the entity "Message". */
    public static final int __ENTITY_ID = 7;
    /** Name of the entity "Message". */
    public static final String __ENTITY_NAME = "Message";
    /** DB name of the entity "Message". */
    public static final String __DB_NAME = "Message";
    /** Class of the entity "Message". */
    public static final Class<Message> __ENTITY_CLASS = Message.class;
    /** CursorFactory to create Cursor<> objects for "Message". */
    public static final CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();
    /**
     * Shared key reader returned by getIdGetter and also used by MessageCursor.getId, so both
     * report the same value.
     */
    @Internal
    static final MessageIdGetter __ID_GETTER = new MessageIdGetter();
    /** Shared instance of this entity info. */
    public final static Message_ __INSTANCE = new Message_();

    /** Property for the primary key. */
    public final static Property<Message> primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    /**
     * The arguments are the owning info, the ordinal (its index in __ALL_PROPERTIES), the property
     * ID the store keys on, the Java type and the name. Unlike primaryKey, this call passes no id
     * flag and no separate DB name.
     */
    public final static Property<Message> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Message> version = new Property<>(__INSTANCE, 2, 3, String.class, "version");

    public final static Property<Message> sendTime = new Property<>(__INSTANCE, 3, 4, long.class, "sendTime");

    public final static Property<Message> readTime = new Property<>(__INSTANCE, 4, 5, long.class, "readTime");

    public final static Property<Message> content = new Property<>(__INSTANCE, 5, 6, String.class, "content");

    /**
     * Ordinal 6 but ID 24. Ordinals run from 0 to 21 in declaration order, while IDs are fixed per
     * property, so IDs 7 and 14 belong to no property of this entity.
     */
    public final static Property<Message> url = new Property<>(__INSTANCE, 6, 24, String.class, "url");

    public final static Property<Message> sessionId = new Property<>(__INSTANCE, 7, 8, String.class, "sessionId");

    public final static Property<Message> sessionType = new Property<>(__INSTANCE, 8, 9, int.class, "sessionType");

    public final static Property<Message> sender = new Property<>(__INSTANCE, 9, 10, String.class, "sender");

    public final static Property<Message> source = new Property<>(__INSTANCE, 10, 11, int.class, "source");

    public final static Property<Message> status = new Property<>(__INSTANCE, 11, 12, int.class, "status");

    public final static Property<Message> type = new Property<>(__INSTANCE, 12, 13, int.class, "type");

    /**
     * Although destroy is an int, MessageCursor writes it into a long slot together with the two
     * booleans.
     */
    public final static Property<Message> destroy = new Property<>(__INSTANCE, 13, 15, int.class, "destroy");

    /**
     * MessageCursor.put stores this as 1 for true and 0 for false.
     */
    public final static Property<Message> anonymous = new Property<>(__INSTANCE, 14, 16, boolean.class, "anonymous");

    public final static Property<Message> urgent = new Property<>(__INSTANCE, 15, 17, boolean.class, "urgent");

    public final static Property<Message> describe1 = new Property<>(__INSTANCE, 16, 18, String.class, "describe1");

    public final static Property<Message> describe2 = new Property<>(__INSTANCE, 17, 19, String.class, "describe2");

    public final static Property<Message> describe3 = new Property<>(__INSTANCE, 18, 20, String.class, "describe3");

    public final static Property<Message> describe4 = new Property<>(__INSTANCE, 19, 21, String.class, "describe4");

    public final static Property<Message> describe5 = new Property<>(__INSTANCE, 20, 22, String.class, "describe5");

    public final static Property<Message> describe6 = new Property<>(__INSTANCE, 21, 23, String.class, "describe6");
// @formatter:on

    @SuppressWarnings("unchecked")
    public final static Property<Message>[] __ALL_PROPERTIES = new Property[]{
        primaryKey,
        id,
        version,
        sendTime,
        readTime,
        content,
        url,
        sessionId,
        sessionType,
        sender,
        source,
        status,
        type,
        destroy,
        anonymous,
        urgent,
        describe1,
        describe2,
        describe3,
        describe4,
        describe5,
        describe6
    };

    /**
     * The long primaryKey doubles as the ID property, so key lookups use it and not the String id
     * field.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Message> __ID_PROPERTY = primaryKey;

    @Override
    public Class<Message> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /**
     * The array order matches each property's ordinal; for example, url is at index 6.
     */
    @Override
    public Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Returns the same MessageIdGetter that MessageCursor relies on.
     */
    @Override
    public IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Supplies the factory that builds MessageCursor instances for this entity.
     */
    @Override
    public CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Reads the long primaryKey, not the String id, which is the value MessageCursor.put assigns
     * after each write.
     */
    @Internal
    static final class MessageIdGetter implements IdGetter<Message> {
        @Override
        public long getId(Message entity) {
            return entity.getPrimaryKey();
        }

    }
}
