/*
 * Describes the InviteRecord entity to the store: its names, entity id, Java class, its nine
 * properties with primaryKey as the key, and the cursor factory and id getter the library calls to
 * write and identify objects. Every value is a static field filled once at class load, and the
 * interface methods return them unchanged. __INSTANCE is created before the properties because
 * each Property takes it, and the property list follows the properties so none of its elements are
 * null.
 */
package com.velrito.qchat.friend;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class InviteRecord_ implements EntityInfo<InviteRecord> {

  public static final String __DB_NAME = "InviteRecord";

  public static final int __ENTITY_ID = 5;

  public static final String __ENTITY_NAME = "InviteRecord";

  public static final Class<InviteRecord> __ENTITY_CLASS = InviteRecord.class;

  public static final CursorFactory<InviteRecord> __CURSOR_FACTORY = new InviteRecordCursor.Factory();

  @Internal
  static final InviteRecord_.InviteRecordIdGetter __ID_GETTER = new InviteRecord_.InviteRecordIdGetter();

  public final static InviteRecord_ __INSTANCE = new InviteRecord_();

  /**
   * The second argument is the position in __ALL_PROPERTIES and the third is the property id that
   * InviteRecordCursor reads through .id. They differ throughout: primaryKey has position 0 and id
   * 8, kind has position 2 and id 9, and originator has position 4 and id 3. The true flag, with
   * __ID_PROPERTY, marks this property as the key.
   */
  public final static Property<InviteRecord> primaryKey = new Property<>(__INSTANCE, 0, 8, long.class, "primaryKey", true, "primaryKey");

  public final static Property<InviteRecord> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

  public final static Property<InviteRecord> kind = new Property<>(__INSTANCE, 2, 9, int.class, "kind");

  public final static Property<InviteRecord> targetId = new Property<>(__INSTANCE, 3, 10, String.class, "targetId");

  public final static Property<InviteRecord> originator = new Property<>(__INSTANCE, 4, 3, String.class, "originator");

  public final static Property<InviteRecord> acceptor = new Property<>(__INSTANCE, 5, 4, String.class, "acceptor");

  public final static Property<InviteRecord> content = new Property<>(__INSTANCE, 6, 5, String.class, "content");

  public final static Property<InviteRecord> createdTime = new Property<>(__INSTANCE, 7, 6, long.class, "createdTime");

  public final static Property<InviteRecord> status = new Property<>(__INSTANCE, 8, 7, int.class, "status");

  /**
   * The array order matches the positions 0 to 8 given in the constructors. A new property must be
   * declared above this array and appended at its next position.
   */
  @SuppressWarnings("unchecked") public final static Property<InviteRecord>[] __ALL_PROPERTIES = new Property[]{
    primaryKey,
    id,
    kind,
    targetId,
    originator,
    acceptor,
    content,
    createdTime,
    status
  };

  /**
   * getIdProperty returns this field. It names the same property that the id getter below reads
   * through getPrimaryKey.
   */
  public final static Property<InviteRecord> __ID_PROPERTY = primaryKey;

  @Override
  public Class<InviteRecord> getEntityClass() {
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
  public Property<InviteRecord>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<InviteRecord> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<InviteRecord> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<InviteRecord> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Internal
  static final class InviteRecordIdGetter implements IdGetter<InviteRecord> {
    @Override
    public long getId(InviteRecord object) {
      return object.getPrimaryKey();
    }
  }
}
