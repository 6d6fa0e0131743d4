/*
 * Describes the Collection entity to ObjectBox: its name, its entity id, its seven properties with
 * their ordinals and property ids, which property is the key, and how to create a cursor and read
 * a key. The store reaches all of this through the EntityInfo getters on __INSTANCE.
 * CollectionCursor reads the property ids directly from the static fields. Static initialisation
 * order matters here, because the Property fields take __INSTANCE as their owner.
 */
package com.velrito.qchat.manager.collection;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Collection_ implements EntityInfo<Collection> {

    public static final Class<Collection> __ENTITY_CLASS = Collection.class;
    public static final String __DB_NAME = "Collection";
    public static final String __ENTITY_NAME = "Collection";
    /**
     * Identifies this entity type in the store's model, and differs from the other entities here:
     * Refresh_ uses 14 and Request_ uses 1.
     */
    public static final int __ENTITY_ID = 13;
    public static final CursorFactory<Collection> __CURSOR_FACTORY = new CollectionCursor.Factory();
    @Internal
    static final CollectionIdGetter __ID_GETTER = new CollectionIdGetter();

    /**
     * Declared before the Property fields because each of them receives __INSTANCE in its
     * constructor. If it were moved below them, they would be built with a null owner, since Java
     * initialises static fields in textual order.
     */
    public final static Collection_ __INSTANCE = new Collection_();

    /**
     * The arguments are the owner, the ordinal index, the property id, the Java type and the name.
     * The trailing true marks this long as the entity key, which CollectionIdGetter reads and
     * CollectionCursor.put fills in.
     */
    public final static Property<Collection> primaryKey = new Property<Collection>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    /**
     * The String id is an ordinary stored property. It is not the key the store uses to address
     * records.
     */
    public final static Property<Collection> id = new Property<Collection>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Collection> createdTime = new Property<Collection>(__INSTANCE, 2, 3, long.class, "createdTime");

    public final static Property<Collection> targetId = new Property<Collection>(__INSTANCE, 3, 4, String.class, "targetId");

    public final static Property<Collection> type = new Property<Collection>(__INSTANCE, 4, 5, int.class, "type");

    public final static Property<Collection> sender = new Property<Collection>(__INSTANCE, 5, 6, String.class, "sender");

    public final static Property<Collection> snapshot = new Property<Collection>(__INSTANCE, 6, 7, String.class, "snapshot");

    /**
     * Listed in ordinal order, 0 to 6, matching the second argument of each Property.
     */
    public final static Property<Collection>[] __ALL_PROPERTIES = new Property[]{
        primaryKey,
        id,
        createdTime,
        targetId,
        type,
        sender,
        snapshot
    };

    public final static Property<Collection> __ID_PROPERTY = primaryKey;

    @Override
    public Class<Collection> getEntityClass() {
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
    public Property<Collection>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Collection> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<Collection> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<Collection> getIdGetter() {
        return __ID_GETTER;
    }


    @Internal
    static final class CollectionIdGetter implements IdGetter<Collection> {
        @Override
        public long getId(Collection object) {
            // Reads the long primaryKey, the field that CollectionCursor.put sets after each
            // store.
            return object.getPrimaryKey();
        }
    }

}
