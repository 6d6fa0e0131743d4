/*
 * Describes the Friend entity to the store: its names, entity id, Java class, its eight properties
 * with primaryKey as the key, and the cursor factory and id getter used to write and identify
 * objects. All values are static fields created once at class load, and each interface method
 * returns one of them unchanged. __INSTANCE comes first because every Property below is built with
 * it, and __ALL_PROPERTIES comes after them so it never holds nulls.
 */
package com.velrito.qchat.friend;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Friend_ implements EntityInfo<Friend> {

  public static final String __DB_NAME = "Friend";

  public static final int __ENTITY_ID = 4;

  public static final String __ENTITY_NAME = "Friend";

  public static final Class<Friend> __ENTITY_CLASS = Friend.class;

  public static final CursorFactory<Friend> __CURSOR_FACTORY = new FriendCursor.Factory();

  @Internal
  static final Friend_.FriendIdGetter __ID_GETTER = new Friend_.FriendIdGetter();

  public final static Friend_ __INSTANCE = new Friend_();

  /**
   * Positions run 0 to 7 in declaration order, but property ids do not follow them. For example,
   * primaryKey has position 0 and id 7, and avatar has position 5 and id 10. FriendCursor reads
   * these ids through .id, so changing an id here changes which property its put writes.
   */
  public final static Property<Friend> primaryKey = new Property<>(__INSTANCE, 0, 7, long.class, "primaryKey", true, "primaryKey");

  public final static Property<Friend> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

  public final static Property<Friend> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

  public final static Property<Friend> remark = new Property<>(__INSTANCE, 3, 4, String.class, "remark");

  public final static Property<Friend> note = new Property<>(__INSTANCE, 4, 8, String.class, "note");

  public final static Property<Friend> avatar = new Property<>(__INSTANCE, 5, 10, String.class, "avatar");

  public final static Property<Friend> type = new Property<>(__INSTANCE, 6, 6, int.class, "type");

  public final static Property<Friend> privacy = new Property<>(__INSTANCE, 7, 9, int.class, "privacy");

  /**
   * The array order matches the positions given in each constructor. Keep this order when adding a
   * property, and declare the new property above this array.
   */
  @SuppressWarnings("unchecked") public final static Property<Friend>[] __ALL_PROPERTIES = new Property[]{
    primaryKey,
    id,
    name,
    remark,
    note,
    avatar,
    type,
    privacy
  };

  public final static Property<Friend> __ID_PROPERTY = primaryKey;

  @Override
  public Class<Friend> getEntityClass() {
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
  public Property<Friend>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<Friend> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<Friend> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<Friend> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  /**
   * Returns getPrimaryKey, the same field FriendCursor.getId reads and FriendCursor.put overwrites
   * with the stored key.
   */
  @Internal
  static final class FriendIdGetter implements IdGetter<Friend> {
    @Override
    public long getId(Friend object) {
      return object.getPrimaryKey();
    }
  }
}
