/*
 * Describes how a Circle is written to the ObjectBox store. put reads each field from the entity
 * and sends the four nullable strings in one collect call. A second call carries the two member
 * lists (turned into strings), the creation time and the two moment counts. The row id that call
 * returns is stored back on the entity. Column ids come from Circle_, which also hands this class
 * to the store through its Factory.
 */
package com.velrito.qchat.circle;

import com.velrito.qchat.database.convert.StringListConvert;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * 圈子
 */
public final class CircleCursor extends Cursor<Circle> {
    /**
     * Reads the row's primaryKey, not the string id field, so getId reports the store's own row
     * id.
     */
    private static final Circle_.CircleIdGetter ID_GETTER = Circle_.__ID_GETTER;

    /**
     * Turns the members list into the single string column that Circle_ declares for it. It is
     * called only when the list is non-null.
     */
    private final StringListConvert membersConverter = new StringListConvert();

    private final StringListConvert managersConverter = new StringListConvert();

    /**
     * Column ids are read once from the Circle_ metadata, and put passes each one next to its
     * value.
     */
    private final static int __ID_id = Circle_.id.id;
    private final static int __ID_name = Circle_.name.id;
    private final static int __ID_creator = Circle_.creator.id;
    private final static int __ID_avatar = Circle_.avatar.id;
    private final static int __ID_members = Circle_.members.id;
    private final static int __ID_managers = Circle_.managers.id;
    private final static int __ID_createdTime = Circle_.createdTime.id;
    private final static int __ID_topMomentCount = Circle_.topMomentCount.id;
    private final static int __ID_allMomentCount = Circle_.allMomentCount.id;

    public CircleCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Circle_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Circle entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its database table and also fills any IDs (e.g. relations).
     *
     * @return The row ID of the put object.
     */
    @Override
    public final long put(Circle entity) {
        String id = entity.getId();
        // A column id of 0 marks a slot with nothing to write, so a null field is left out of the
        // row rather than stored.
        int __id = id != null ? __ID_id : 0;
        String name = entity.getName();
        int __id2 = name != null ? __ID_name : 0;
        String creator = entity.getCreator();
        int __id3 = creator != null ? __ID_creator : 0;
        String avatar = entity.getAvatar();
        int __id4 = avatar != null ? __ID_avatar : 0;

        // PUT_FLAG_FIRST opens the row write. The call with PUT_FLAG_COMPLETE has to come last,
        // because only that one returns the row id.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id, id, __id2, name, __id3, creator, __id4, avatar);

        ArrayList<String> members = entity.getMembers();
        int __id5 = members != null ? __ID_members : 0;
        ArrayList<String> managers = entity.getManagers();
        int __id6 = managers != null ? __ID_managers : 0;

        // If the entity's primary key is 0, the store assigns a new row id; otherwise it
        // overwrites the row with that id. Slots passed as id 0 with null or 0 carry no column.
        long __assignedId = collect313311(cursor, entity.getPrimaryKey(), PUT_FLAG_COMPLETE,
                __id5, __id5 != 0 ? membersConverter.convertToDatabaseValue(members) : null, __id6,
                __id6 != 0 ? managersConverter.convertToDatabaseValue(managers) : null, 0, null,
                0, null, __ID_createdTime, entity.getCreatedTime(), __ID_topMomentCount,
                entity.getTopMomentCount(), __ID_allMomentCount, entity.getAllMomentCount(), 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0);

        // Writing the id back means that a second put of the same object updates its row instead
        // of adding a new one.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Circle> {
        @Override
        public Cursor<Circle> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CircleCursor(tx, cursor, boxStore);
        }
    }
}
