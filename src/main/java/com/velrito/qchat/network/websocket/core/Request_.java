/*
 * Describes the Request entity to ObjectBox: a long key named id, plus requestId, header, json and
 * level, together with the entity id, the cursor factory and the key getter. Unlike the other
 * entities here, the key property is named id, and the property ids do not follow the ordinals.
 * Code must therefore find a property through its static field rather than assume its position or
 * its id.
 */
package com.velrito.qchat.network.websocket.core;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Request_ implements EntityInfo<Request> {

    public static final Class<Request> __ENTITY_CLASS = Request.class;
    public static final String __DB_NAME = "Request";
    public static final String __ENTITY_NAME = "Request";
    /**
     * Identifies this entity type in the store's model.
     */
    public static final int __ENTITY_ID = 1;
    public static final CursorFactory<Request> __CURSOR_FACTORY = new RequestCursor.Factory();
    @Internal
    static final RequestIdGetter __ID_GETTER = new RequestIdGetter();

    /**
     * Placed before the Property fields, which receive it as their owner during static
     * initialisation.
     */
    public final static Request_ __INSTANCE = new Request_();

    public final static Property<Request> id = new Property<Request>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 but property id 3. The ordinal gives the position in __ALL_PROPERTIES, while the
     * id is what RequestCursor sends to the store.
     */
    public final static Property<Request> requestId = new Property<Request>(__INSTANCE, 1, 3, String.class, "requestId");

    public final static Property<Request> header = new Property<Request>(__INSTANCE, 2, 5, String.class, "header");

    public final static Property<Request> json = new Property<Request>(__INSTANCE, 3, 6, String.class, "json");

    /**
     * Has ordinal 4 and property id 4. No property of this entity uses id 2.
     */
    public final static Property<Request> level = new Property<Request>(__INSTANCE, 4, 4, int.class, "level");

    /**
     * Ordered by ordinal, not by property id.
     */
    public final static Property<Request>[] __ALL_PROPERTIES = new Property[]{
        id,
        requestId,
        header,
        json,
        level
    };

    public final static Property<Request> __ID_PROPERTY = id;

    @Override
    public Class<Request> getEntityClass() {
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
    public Property<Request>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Request> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<Request> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<Request> getIdGetter() {
        return __ID_GETTER;
    }


    @Internal
    static final class RequestIdGetter implements IdGetter<Request> {
        @Override
        public long getId(Request object) {
            // The key is the long id, not the String requestId.
            return object.getId();
        }
    }

}
