/*
 * Supplies ObjectBox with the metadata for Session: its entity ID and names, eight stored
 * properties plus the long primary key, the key reader and the cursor factory. SessionCursor
 * copies each property ID from these Property objects. Each EntityInfo getter returns one of the
 * static fields.
 */
package com.velrito.qchat.chat.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Session". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Session_ implements EntityInfo<Session> {

// @formatter:off
    /** Value of the unique (per entity) ID of the entity "Session". */
    public static final int __ENTITY_ID = 6;
    /** Name of the entity "Session". */
    public static final String __ENTITY_NAME = "Session";
    /** DB name of the entity "Session". */
    public static final String __DB_NAME = "Session";
    /** Class of the entity "Session". */
    public static final Class<Session> __ENTITY_CLASS = Session.class;
    /** CursorFactory to create Cursor<> objects for "Session". */
    public static final CursorFactory<Session> __CURSOR_FACTORY = new SessionCursor.Factory();
    /**
     * Shared with SessionCursor.getId, so the cursor and the info agree on the key.
     */
    @Internal
    static final SessionIdGetter __ID_GETTER = new SessionIdGetter();
    /** Shared instance of this entity info. */
    public final static Session_ __INSTANCE = new Session_();

    /** Property for the primary key. */
    public final static Property<Session> primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    /**
     * Here the property ID is one more than the ordinal for every property; for example, id is
     * ordinal 1 with ID 2.
     */
    public final static Property<Session> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    /**
     * Although type is an int, SessionCursor passes it in a long slot.
     */
    public final static Property<Session> type = new Property<>(__INSTANCE, 2, 3, int.class, "type");

    public final static Property<Session> readTime = new Property<>(__INSTANCE, 3, 4, long.class, "readTime");

    public final static Property<Session> lastInput = new Property<>(__INSTANCE, 4, 5, String.class, "lastInput");

    public final static Property<Session> destroy = new Property<>(__INSTANCE, 5, 6, int.class, "destroy");

    /**
     * SessionCursor.put writes this as 1 or 0.
     */
    public final static Property<Session> anonymous = new Property<>(__INSTANCE, 6, 7, boolean.class, "anonymous");

    public final static Property<Session> urgent = new Property<>(__INSTANCE, 7, 8, boolean.class, "urgent");

    /**
     * Last by ordinal, but SessionCursor writes it second among the longs, right after readTime.
     */
    public final static Property<Session> atTime = new Property<>(__INSTANCE, 8, 9, long.class, "atTime");
// @formatter:on

    @SuppressWarnings("unchecked")
    public final static Property<Session>[] __ALL_PROPERTIES = new Property[]{
        primaryKey,
        id,
        type,
        readTime,
        lastInput,
        destroy,
        anonymous,
        urgent,
        atTime
    };

    /**
     * Key lookups use the long primaryKey, not the String id.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Session> __ID_PROPERTY = primaryKey;

    @Override
    public Class<Session> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /**
     * The array order matches the ordinals 0 to 8.
     */
    @Override
    public Property<Session>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Session> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Session> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Session> getCursorFactory() {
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
     * Returns getPrimaryKey(), the value SessionCursor.put sets after each write.
     */
    @Internal
    static final class SessionIdGetter implements IdGetter<Session> {
        @Override
        public long getId(Session entity) {
            return entity.getPrimaryKey();
        }

    }
}
