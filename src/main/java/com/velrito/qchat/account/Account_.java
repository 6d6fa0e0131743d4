/*
 * Describes the Account entity to ObjectBox: one Property object per stored field, the key
 * property, the cursor factory, and the entity's name and numeric id. Each Property records its
 * position in __ALL_PROPERTIES and the property id that AccountCursor reads through .id when
 * writing; primaryKey is the one flagged as the key. The accessor methods only return these static
 * values.
 */
package com.velrito.qchat.account;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Account_ implements EntityInfo<Account> {
  // Leave INSTANCE at top to ensure it is initialized first, other static fields may depend on it.
  public static final Account_ __INSTANCE = new Account_();

  /**
   * The arguments are the owning entity, the position (0, matching the array below), the property
   * id (9) used by AccountCursor, the Java type and the name. The true marks this field as the key
   * property.
   */
  public static final Property<Account> primaryKey = new Property<>(__INSTANCE, 0, 9, long.class, "primaryKey", true, "primaryKey");

  public static final Property<Account> phone = new Property<>(__INSTANCE, 1, 2, String.class, "phone");

  public static final Property<Account> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

  public static final Property<Account> avatar = new Property<>(__INSTANCE, 3, 10, String.class, "avatar");

  public static final Property<Account> createdTime = new Property<>(__INSTANCE, 4, 5, long.class, "createdTime");

  public static final Property<Account> loginTime = new Property<>(__INSTANCE, 5, 6, long.class, "loginTime");

  public static final Property<Account> searchMe = new Property<>(__INSTANCE, 6, 11, boolean.class, "searchMe");

  public static final Property<Account> alipay = new Property<>(__INSTANCE, 7, 13, String.class, "alipay");

  /**
   * The order here matches the position argument each Property was built with, 0 through 7.
   */
  @SuppressWarnings("unchecked")
  public static final Property<Account>[] __ALL_PROPERTIES = new Property[]{
      primaryKey,
      phone,
      name,
      avatar,
      createdTime,
      loginTime,
      searchMe,
      alipay
  };

  public static final Property<Account> __ID_PROPERTY = primaryKey;

  public static final Class<Account> __ENTITY_CLASS = Account.class;

  public static final CursorFactory<Account> __CURSOR_FACTORY = new AccountCursor.Factory();

  @Internal
  static final AccountIdGetter __ID_GETTER = new AccountIdGetter();

  public static final String __DB_NAME = "Account";

  public static final int __ENTITY_ID = 3;

  public static final String __ENTITY_NAME = "Account";

  @Override
  public Class<Account> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public Property<Account>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<Account> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<Account> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<Account> getCursorFactory() {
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

  @Internal
  static final class AccountIdGetter implements IdGetter<Account> {
    @Override
    public long getId(Account object) {
      return object.getPrimaryKey();
    }
  }
}
