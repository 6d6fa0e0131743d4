/*
 * Writes Friend objects through the store's native cursor and hands back the key each one is
 * stored under. put splits the entity over two collect calls. The first takes four string
 * properties. The second takes the avatar string, the type and privacy ints and the object's
 * current primary key, and returns the key, which put copies back into the entity. Property ids
 * are read once from Friend_ into static fields, and Friend_ hands out the nested Factory so the
 * library can build this cursor for a transaction.
 */
package com.velrito.qchat.friend;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class FriendCursor extends Cursor<Friend> {
  private static final Friend_.FriendIdGetter getId = Friend_.__ID_GETTER;
  private final static int __ID_id = Friend_.id.id;
  private final static int __ID_name = Friend_.name.id;
  private final static int __ID_remark = Friend_.remark.id;
  private final static int __ID_note = Friend_.note.id;
  private final static int __ID_avatar = Friend_.avatar.id;
  private final static int __ID_type = Friend_.type.id;
  private final static int __ID_privacy = Friend_.privacy.id;

  public FriendCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Friend_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Friend entity) {
    return getId.getId(entity);
  }

  @Override
  public final long put(Friend entity) {
    String id = entity.getId();
    // A null string is sent with property id 0 instead of its own id. Every unused slot in both
    // calls is likewise passed as id 0 with a null or 0 value.
    int __id = id != null ? __ID_id : 0;
    String name = entity.getName();
    int __name = name != null ? __ID_name : 0;
    String remark = entity.getRemark();
    int __remark = remark != null ? __ID_remark : 0;
    String note = entity.getNote();
    int __note = note != null ? __ID_note : 0;
    collect400000(cursor, 0, 1, __id, id, __name, name, __remark, remark, __note, note);

    String avatar = entity.getAvatar();
    int __avatar = avatar != null ? __ID_avatar : 0;
    long primaryKey = entity.getPrimaryKey();
    long __primaryKey = collect313311(
        cursor, primaryKey, 2,
        __avatar, avatar, 0, null, 0, null, 0, null,
        __ID_type, entity.getType(),
        __ID_privacy, entity.getPrivacy(),
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0);
    // Copying the returned key into the entity means a caller that put a new object can read its
    // stored key straight from that object afterwards.
    entity.setPrimaryKey(__primaryKey);
    return __primaryKey;
  }

  @Internal
  static final class Factory implements CursorFactory<Friend> {
    @Override
    public Cursor<Friend> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new FriendCursor(tx, cursor, boxStore);
    }
  }
}
