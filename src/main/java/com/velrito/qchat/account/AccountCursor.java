/*
 * Writes Account objects into the ObjectBox store through a native cursor, using the property ids
 * published by Account_. put sends the four string fields in a first call, then the two timestamps
 * and the searchMe flag in a completing call. It copies the key the store returns back into the
 * entity. Factory lets the store build this cursor for a transaction.
 */
package com.velrito.qchat.account;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class AccountCursor extends Cursor<Account> {
  private final static Account_.AccountIdGetter ID_GETTER = Account_.__ID_GETTER;

  private final static int __ID_phone = Account_.phone.id;
  private final static int __ID_name = Account_.name.id;
  private final static int __ID_avatar = Account_.avatar.id;
  private final static int __ID_createdTime = Account_.createdTime.id;
  private final static int __ID_loginTime = Account_.loginTime.id;
  private final static int __ID_searchMe = Account_.searchMe.id;
  private final static int __ID_alipay = Account_.alipay.id;

  public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Account_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Account entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Writes the given entity into the database.
   * This method should be called on a TX thread.
   */
  @Override
  public final long put(Account entity) {
    String phone = entity.getPhone();
    // A null string is passed with property id 0 instead of its own id, so that field is left out
    // of the written record; name, avatar and alipay follow the same pattern.
    int __id2 = phone != null ? __ID_phone : 0;
    String name = entity.getName();
    int __id3 = name != null ? __ID_name : 0;
    String avatar = entity.getAvatar();
    int __id10 = avatar != null ? __ID_avatar : 0;
    String alipay = entity.getAlipay();
    int __id13 = alipay != null ? __ID_alipay : 0;

    collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id2, phone, __id3, name, __id10, avatar, __id13, alipay);

    long createdTime = entity.getCreatedTime();
    long loginTime = entity.getLoginTime();
    // This call finishes the put begun with PUT_FLAG_FIRST and carries the entity's current
    // primary key. The boolean is sent as 1 or 0, and the trailing 0, 0 pair fills an unused slot.
    long __id6 = collect004000(cursor, entity.getPrimaryKey(), PUT_FLAG_COMPLETE,
            __ID_createdTime, createdTime, __ID_loginTime, loginTime, __ID_searchMe, entity.getSearchMe()?1:0, 0, 0);
    entity.setPrimaryKey(__id6);
    return __id6;
  }

  @Internal
  static final class Factory implements CursorFactory<Account> {
    @Override
    public Cursor<Account> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new AccountCursor(tx, cursor, boxStore);
    }
  }
}
