/*
 * Writes InviteRecord objects through the native cursor and returns the key each is stored under.
 * put splits the entity over two collect calls. The first carries four of its five strings. The
 * second carries the fifth string, the long createdTime, the int kind and status, and the current
 * primary key, and returns the key that put writes back into the entity. Property ids are read
 * once from InviteRecord_, and Factory lets the library build this cursor for a transaction.
 */
package com.velrito.qchat.friend;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class InviteRecordCursor extends Cursor<InviteRecord> {
  private static final InviteRecord_.InviteRecordIdGetter getId = InviteRecord_.__ID_GETTER;
  private final static int __ID_id = InviteRecord_.id.id;
  private final static int __ID_kind = InviteRecord_.kind.id;
  private final static int __ID_targetId = InviteRecord_.targetId.id;
  private final static int __ID_originator = InviteRecord_.originator.id;
  private final static int __ID_acceptor = InviteRecord_.acceptor.id;
  private final static int __ID_content = InviteRecord_.content.id;
  private final static int __ID_createdTime = InviteRecord_.createdTime.id;
  private final static int __ID_status = InviteRecord_.status.id;

  public InviteRecordCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, InviteRecord_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(InviteRecord entity) {
    return getId.getId(entity);
  }

  @Override
  public final long put(InviteRecord entity) {
    String id = entity.getId();
    int __id = id != null ? __ID_id : 0;
    String targetId = entity.getTargetId();
    int __targetId = targetId != null ? __ID_targetId : 0;
    String originator = entity.getOriginator();
    int __originator = originator != null ? __ID_originator : 0;
    String acceptor = entity.getAcceptor();
    int __acceptor = acceptor != null ? __ID_acceptor : 0;
    // The four strings go in targetId, originator, acceptor order, not in property-position order.
    // kind sits between them by position but is an int, so it travels in the second call.
    collect400000(cursor, 0, 1, __id, id, __targetId, targetId, __originator, originator, __acceptor, acceptor);

    String content = entity.getContent();
    int __content = content != null ? __ID_content : 0;
    long primaryKey = entity.getPrimaryKey();
    // createdTime fills the first numeric pair and kind and status fill the next two. These three
    // are primitives and are always sent with their real ids, even when their value is 0, unlike
    // null strings, which get id 0.
    long __primaryKey = collect313311(
        cursor, primaryKey, 2,
        __content, content, 0, null, 0, null, 0, null,
        __ID_createdTime, entity.getCreatedTime(),
        __ID_kind, entity.getKind(),
        __ID_status, entity.getStatus(),
        0, 0, 0, 0, 0, 0, 0, 0, 0,0);
    // The returned key replaces the one passed in, so the same object put again reuses its stored
    // key.
    entity.setPrimaryKey(__primaryKey);
    return __primaryKey;
  }

  @Internal
  static final class Factory implements CursorFactory<InviteRecord> {
    @Override
    public Cursor<InviteRecord> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new InviteRecordCursor(tx, cursor, boxStore);
    }
  }
}
