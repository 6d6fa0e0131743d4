/*
 * Describes the Refresh entity to ObjectBox: three properties (a long key, a string id and an int
 * type), the entity id, and the cursor factory and key getter. The store reads all of this through
 * the EntityInfo getters on __INSTANCE. RefreshCursor reads the property ids straight from the
 * static fields.
 */
package com.velrito.qchat.manager.other;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Refresh_ implements EntityInfo<Refresh> {

    public static final Class<Refresh> __ENTITY_CLASS = Refresh.class;
    public static final String __DB_NAME = "Refresh";
    public static final String __ENTITY_NAME = "Refresh";
    public static final int __ENTITY_ID = 14;
    public static final CursorFactory<Refresh> __CURSOR_FACTORY = new RefreshCursor.Factory();
    @Internal
    static final RefreshIdGetter __ID_GETTER = new RefreshIdGetter();

    /**
     * Must be initialised before the Property fields below, which take it as their owner. Placed
     * after them, it would hand them null during static initialisation.
     */
    public final static Refresh_ __INSTANCE = new Refresh_();

    /**
     * Ordinal 0 with property id 1. The true flag makes primaryKey the key, so the String id below
     * is only an ordinary property.
     */
    public final static Property<Refresh> primaryKey = new Property<Refresh>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    public final static Property<Refresh> id = new Property<Refresh>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Refresh> type = new Property<Refresh>(__INSTANCE, 2, 3, int.class, "type");

    /**
     * Follows ordinals 0 to 2, the order the store expects for the property list.
     */
    public final static Property<Refresh>[] __ALL_PROPERTIES = new Property[]{
        primaryKey,
        id,
        type
    };

    public final static Property<Refresh> __ID_PROPERTY = primaryKey;

    @Override
    public Class<Refresh> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<Refresh>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Refresh> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<Refresh> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<Refresh> getIdGetter() {
        return __ID_GETTER;
    }


    @Internal
    static final class RefreshIdGetter implements IdGetter<Refresh> {
        @Override
        public long getId(Refresh object) {
            // Reads primaryKey, the field that RefreshCursor.put writes back after each store.
            return object.getPrimaryKey();
        }
    }

}
