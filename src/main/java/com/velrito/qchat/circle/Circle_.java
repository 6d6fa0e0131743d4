/*
 * Describes the Circle entity to ObjectBox. It gives the class and table name, the entity id, and
 * the ten properties with their column ids, plus converters for the two string lists. It names
 * primaryKey as the key and offers an IdGetter that reads it, along with the factory that makes
 * CircleCursor. CircleCursor takes its column ids from the Property fields here. __INSTANCE is
 * declared before those fields so that it exists when they are built.
 */
package com.velrito.qchat.circle;

import com.velrito.qchat.database.convert.StringListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * 圈子
 */
public final class Circle_ implements EntityInfo<Circle> {
    public static final Class<Circle> __ENTITY_CLASS = Circle.class;

    public static final String __DB_NAME = "Circle";

    public static final String __ENTITY_NAME = "Circle";

    public static final int __ENTITY_ID = 8;

    /**
     * Returned by getCursorFactory, so the store opens CircleCursor instances through it.
     */
    public static final CursorFactory<Circle> __CURSOR_FACTORY = new CircleCursor.Factory();

    @Internal
    static final CircleIdGetter __ID_GETTER = new CircleIdGetter();

    /**
     * Shared owner passed to each Property below; it must be initialised before them.
     */
    public final static Circle_ __INSTANCE = new Circle_();

    /**
     * The arguments are the position in __ALL_PROPERTIES, then the column id, type and name. The
     * true flag marks this as the id property.
     */
    public final static Property<Circle> primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

    public final static Property<Circle> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Circle> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

    public final static Property<Circle> creator = new Property<>(__INSTANCE, 3, 4, String.class, "creator");

    /**
     * avatar is fourth in order but has column id 8, so code must look column ids up here rather
     * than count them.
     */
    public final static Property<Circle> avatar = new Property<>(__INSTANCE, 4, 8, String.class, "avatar");

    /**
     * Stored as a String column. The StringListConvert class and the ArrayList type describe how
     * the member list is turned into a string and back.
     */
    public final static Property<Circle> members = new Property<>(__INSTANCE, 5, 7, String.class, "members", false, "members", StringListConvert.class, ArrayList.class);

    public final static Property<Circle> managers = new Property<>(__INSTANCE, 6, 10, String.class, "managers", false, "managers", StringListConvert.class, ArrayList.class);

    public final static Property<Circle> createdTime = new Property<>(__INSTANCE, 7, 9, long.class, "createdTime");

    /**
     * The moment counts are declared as int columns, while createdTime is a long.
     */
    public final static Property<Circle> topMomentCount = new Property<>(__INSTANCE, 8, 11, int.class, "topMomentCount");

    public final static Property<Circle> allMomentCount = new Property<>(__INSTANCE, 9, 12, int.class, "allMomentCount");

    /**
     * Each element's position matches the first number given to its Property, 0 through 9.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Circle>[] __ALL_PROPERTIES = new Property[]{
            primaryKey,
            id,
            name,
            creator,
            avatar,
            members,
            managers,
            createdTime,
            topMomentCount,
            allMomentCount
    };

    /**
     * The row key is primaryKey; the string id is only a plain column.
     */
    public final static Property<Circle> __ID_PROPERTY = primaryKey;

    @Override
    public Class<Circle> getEntityClass() {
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
    public Property<Circle>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Circle> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Circle> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Circle> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class CircleIdGetter implements IdGetter<Circle> {
        @Override
        public long getId(Circle object) {
            return object.getPrimaryKey();
        }
    }
}
