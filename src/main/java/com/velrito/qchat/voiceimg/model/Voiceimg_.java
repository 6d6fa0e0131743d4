/*
 * Describes the Voiceimg entity to ObjectBox: its name, its numeric entity id, the eight stored
 * properties with their ordinals and ids, which property is the key, how to read the key off an
 * object and which cursor factory writes it. The static block builds the properties in order and
 * gathers them into __ALL_PROPERTIES. After that, the accessor methods just return the prepared
 * fields. VoiceimgCursor reads its property ids and key getter from here.
 */
package com.velrito.qchat.voiceimg.model;

import com.velrito.qchat.database.convert.StringListConvert;
import com.velrito.qchat.database.convert.VICommentListConvert;
import com.velrito.qchat.database.convert.VIContentListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

public final class Voiceimg_ implements EntityInfo<Voiceimg>{
    public final static String __DB_NAME = "Voiceimg";

    public final static String __ENTITY_NAME = "Voiceimg";

    /**
     * This value is returned by getEntityId to identify the entity in the store's model.
     */
    public final static int __ENTITY_ID = 11;

    public final static Class<Voiceimg> __ENTITY_CLASS = Voiceimg.class;

    public final static Property<Voiceimg> __ID_PROPERTY;

    public final static Property<Voiceimg> primaryKey;
    public final static Property<Voiceimg> id;
    public final static Property<Voiceimg> sender;
    public final static Property<Voiceimg> text;
    public final static Property<Voiceimg> contents;
    public final static Property<Voiceimg> comments;
    public final static Property<Voiceimg> likes;
    public final static Property<Voiceimg> createdTime;

    public final static Property<Voiceimg>[] __ALL_PROPERTIES;

    /**
     * It is declared before the static block so the instance already exists when each Property is
     * built with it as owner; because static fields are set in textual order, declaring it lower
     * would pass null.
     */
    public final static Voiceimg_ __INSTANCE = new Voiceimg_();

    static {
        // The arguments are owner, ordinal, property id, Java type and name, and the true flag
        // marks primaryKey as the id property. Ordinals run from 0 to 7 and ids from 1 to 8, with
        // each id one above its ordinal.
        primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");
        id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
        sender = new Property<>(__INSTANCE, 2, 3, String.class, "sender");
        text = new Property<>(__INSTANCE, 3, 4, String.class, "text");
        // The three list properties are stored as String columns, and the converter class and
        // ArrayList type tell the store how to map them back to the object's list fields.
        contents = new Property<>(__INSTANCE, 4, 5, String.class, "contents",false,"contents",VIContentListConvert.class,ArrayList.class);
        comments = new Property<>(__INSTANCE,5, 6, String.class, "comments",false,"comments",VICommentListConvert.class,ArrayList.class);
        likes = new Property<>(__INSTANCE,6, 7, String.class,"likes",false,"likes",StringListConvert.class,ArrayList.class);
        createdTime = new Property<>(__INSTANCE,7, 8, long.class, "createdTime");
        // The array follows the ordinals, so __ALL_PROPERTIES[n] holds the property with ordinal
        // n.
        __ALL_PROPERTIES = new Property[]{
            primaryKey,
            id,
            sender,
            text,
            contents,
            comments,
            likes,
            createdTime,
        };
        // The long primaryKey, not the String property named id, is the entity's identifier.
        __ID_PROPERTY = primaryKey;
    }

    /**
     * This is built after the static block, and the cursors it creates read property ids from the
     * fields set above.
     */
    public final static CursorFactory<Voiceimg> __CURSOR_FACTORY = new VoiceimgCursor.Factory();

    @Internal
    static final VoiceimgIdGetter __ID_GETTER = new VoiceimgIdGetter();

    @Override
    public Property<Voiceimg> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<Voiceimg>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<Voiceimg> getIdGetter() {
        return __ID_GETTER;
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
    public Class<Voiceimg> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Returns the same text as __DB_NAME without referring to that field.
        return "Voiceimg";
    }

    @Override
    public CursorFactory<Voiceimg> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class VoiceimgIdGetter implements IdGetter<Voiceimg> {
        @Override
        public long getId(Voiceimg object) {
            return object.getPrimaryKey();
        }
    }

}
