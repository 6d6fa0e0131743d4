/*
 * Describes the CircleMoment entity to ObjectBox: its class, its table name, its entity id and its
 * eleven properties, each with a column id and, where needed, a converter. It also names the key
 * property, tells how to read the key, and says which factory makes cursors. CircleMomentCursor
 * reads its column ids from the Property fields here, and the store reaches that cursor through
 * getCursorFactory. Static fields initialise in the order they are declared, so __INSTANCE has to
 * come before the Property fields that take it.
 */
package com.velrito.qchat.circle;

import com.velrito.qchat.database.convert.MomentCommentListConvert;
import com.velrito.qchat.database.convert.StringListConvert;
import com.velrito.qchat.database.convert.VIContentListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * 圈子说说
 */
public final class CircleMoment_ implements EntityInfo<CircleMoment> {
    public static final Class<CircleMoment> __ENTITY_CLASS = CircleMoment.class;

    public static final String __DB_NAME = "CircleMoment";

    public static final String __ENTITY_NAME = "CircleMoment";

    public static final int __ENTITY_ID = 9;

    /**
     * The store takes this factory from getCursorFactory to open CircleMomentCursor instances.
     */
    public static final CursorFactory<CircleMoment> __CURSOR_FACTORY = new CircleMomentCursor.Factory();

    @Internal
    static final CircleMomentIdGetter __ID_GETTER = new CircleMomentIdGetter();

    /**
     * The single instance that every Property below refers to as its owning entity.
     */
    public final static CircleMoment_ __INSTANCE = new CircleMoment_();

    /**
     * The second argument is the property's place in __ALL_PROPERTIES and the third is its column
     * id. The true flag marks this long field as the id property.
     */
    public final static Property<CircleMoment> primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    public final static Property<CircleMoment> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<CircleMoment> circleId = new Property<>(__INSTANCE, 2, 3, String.class, "circleId");

    public final static Property<CircleMoment> sender = new Property<>(__INSTANCE, 3, 4, String.class, "sender");

    public final static Property<CircleMoment> createdTime = new Property<>(__INSTANCE, 4, 5, long.class, "createdTime");

    /**
     * The column ids do not have to follow the field order: topTime is fifth here but has column
     * id 12.
     */
    public final static Property<CircleMoment> topTime = new Property<>(__INSTANCE, 5, 12, long.class, "topTime");

    public final static Property<CircleMoment> text = new Property<>(__INSTANCE, 6, 6, String.class, "text");

    /**
     * The list is stored as a String column. The converter class and the ArrayList type name how
     * values are turned into strings and back, matching the converter the cursor uses when
     * writing.
     */
    public final static Property<CircleMoment> contents = new Property<>(__INSTANCE, 7, 20, String.class, "contents", false, "contents", VIContentListConvert.class, ArrayList.class);

    public final static Property<CircleMoment> comments = new Property<>(__INSTANCE, 8, 21, String.class, "comments", false, "comments", MomentCommentListConvert.class, ArrayList.class);

    public final static Property<CircleMoment> likes = new Property<>(__INSTANCE, 9, 14, String.class, "likes", false, "likes", StringListConvert.class, ArrayList.class);

    public final static Property<CircleMoment> collects = new Property<>(__INSTANCE, 10, 15, String.class, "collects", false, "collects", StringListConvert.class, ArrayList.class);

    /**
     * The order must match each Property's position argument, 0 through 10, since that argument is
     * its index in this array.
     */
    @SuppressWarnings("unchecked")
    public final static Property<CircleMoment>[] __ALL_PROPERTIES = new Property[]{
            primaryKey,
            id,
            circleId,
            sender,
            createdTime,
            topTime,
            text,
            contents,
            comments,
            likes,
            collects
    };

    /**
     * Makes primaryKey, not the string id field, the key the store uses for lookups and puts.
     */
    public final static Property<CircleMoment> __ID_PROPERTY = primaryKey;

    @Override
    public Class<CircleMoment> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<CircleMoment>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CircleMoment> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<CircleMoment> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<CircleMoment> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class CircleMomentIdGetter implements IdGetter<CircleMoment> {
        @Override
        public long getId(CircleMoment object) {
            return object.getPrimaryKey();
        }
    }
}
