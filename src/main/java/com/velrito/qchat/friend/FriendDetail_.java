/*
 * Describes the FriendDetail entity to the store: its names, entity id, Java class, its six
 * properties and which one is the key, plus the cursor factory and id getter the library uses to
 * write and identify objects. Every value is a static field, and each interface method only
 * returns one of them, so the description is built once when the class loads. __INSTANCE is
 * created before the properties because each Property is constructed with a reference to it.
 */
package com.velrito.qchat.friend;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FriendDetail_ implements EntityInfo<FriendDetail> {

  public static final String __DB_NAME = "FriendDetail";

  public static final int __ENTITY_ID = 12;

  public static final String __ENTITY_NAME = "FriendDetail";

  public static final Class<FriendDetail> __ENTITY_CLASS = FriendDetail.class;

  public static final CursorFactory<FriendDetail> __CURSOR_FACTORY = new FriendDetailCursor.Factory();

  @Internal
  static final FriendDetail_.FriendDetailIdGetter __ID_GETTER = new FriendDetail_.FriendDetailIdGetter();

  public final static FriendDetail_ __INSTANCE = new FriendDetail_();

  /**
   * The second argument is the property's position in __ALL_PROPERTIES, and the third is the
   * property id that FriendDetailCursor reads through .id. The true flag, together with
   * __ID_PROPERTY, marks primaryKey as the key.
   */
  public final static Property<FriendDetail> primaryKey = new Property<>(__INSTANCE, 0, 1, long.class, "primaryKey", true, "primaryKey");

  public final static Property<FriendDetail> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

  public final static Property<FriendDetail> sign = new Property<>(__INSTANCE, 2, 3, String.class, "sign");

  public final static Property<FriendDetail> note = new Property<>(__INSTANCE, 3, 4, String.class, "note");

  public final static Property<FriendDetail> email = new Property<>(__INSTANCE, 4, 5, String.class, "email");

  public final static Property<FriendDetail> address = new Property<>(__INSTANCE, 5, 6, String.class, "address");

  @Override
  public Property<FriendDetail>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }
  /**
   * This is declared after the properties it lists. Static fields initialise in source order, so
   * an earlier declaration would fill the array with nulls.
   */
  @SuppressWarnings("unchecked") public final static Property<FriendDetail>[] __ALL_PROPERTIES = new Property[]{
    primaryKey,
    id,
    sign,
    note,
    email,
    address
  };

  public final static Property<FriendDetail> __ID_PROPERTY = primaryKey;

  @Override
  public Property<FriendDetail> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<FriendDetail> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<FriendDetail> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<FriendDetail> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Internal
  static final class FriendDetailIdGetter implements IdGetter<FriendDetail> {
    @Override
    public long getId(FriendDetail object) {
      return object.getPrimaryKey();
    }
  }
}
