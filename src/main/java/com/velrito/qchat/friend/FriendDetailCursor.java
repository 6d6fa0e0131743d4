/*
 * Writes FriendDetail objects through the native cursor; apart from the long key, all of their
 * properties are strings. put sends id, sign, note and email in the first collect call. It sends
 * address together with the entity's current primary key in the second call, whose result becomes
 * the entity's key. getId and the written-back key both go through the same primaryKey field, read
 * by FriendDetail_'s id getter.
 */
package com.velrito.qchat.friend;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class FriendDetailCursor extends Cursor<FriendDetail> {
  private static final FriendDetail_.FriendDetailIdGetter getId = FriendDetail_.__ID_GETTER;
  private final static int __ID_id = FriendDetail_.id.id;
  private final static int __ID_sign = FriendDetail_.sign.id;
  private final static int __ID_note = FriendDetail_.note.id;
  private final static int __ID_email = FriendDetail_.email.id;
  private final static int __ID_address = FriendDetail_.address.id;

  public FriendDetailCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, FriendDetail_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(FriendDetail entity) {
    return getId.getId(entity);
  }

  @Override
  public final long put(FriendDetail entity) {
    String id = entity.getId();
    int __id = id != null ? __ID_id : 0;
    String sign = entity.getSign();
    int __sign = sign != null ? __ID_sign : 0;
    String note = entity.getNote();
    int __note = note != null ? __ID_note : 0;
    String email = entity.getEmail();
    int __email = email != null ? __ID_email : 0;
    collect400000(cursor, 0, 1, __id, id, __sign, sign, __note, note, __email, email);

    String address = entity.getAddress();
    int __address = address != null ? __ID_address : 0;
    long primaryKey = entity.getPrimaryKey();
    // Only the address slot carries data here. Every numeric pair is 0 for both id and value,
    // because FriendDetail_ lists no numeric property other than the key.
    long __primaryKey = collect313311(
        cursor, primaryKey, 2,
        __address, address, 0, null, 0, null, 0, null,
        0, 0,
        0, 0,
        0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0,0);
    // The key returned by the second call is stored on the entity, so later puts of the same
    // object pass that key in.
    entity.setPrimaryKey(__primaryKey);
    return __primaryKey;
  }

  @Internal
  static final class Factory implements CursorFactory<FriendDetail> {
    @Override
    public Cursor<FriendDetail> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new FriendDetailCursor(tx, cursor, boxStore);
    }
  }
}
