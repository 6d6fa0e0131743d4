/*
 * Writes a CircleMoment into the ObjectBox store. The fields are spread over three chained collect
 * calls: the four nullable strings come first, then the four list fields after each is turned into
 * a string, and last the two timestamps. The last call returns the row id, which put stores on the
 * entity. Column ids come from CircleMoment_, and CircleMoment_ gives this class to the store
 * through its Factory.
 */
package com.velrito.qchat.circle;

import com.velrito.qchat.database.convert.MomentCommentListConvert;
import com.velrito.qchat.database.convert.StringListConvert;
import com.velrito.qchat.database.convert.VIContentListConvert;
import com.velrito.qchat.voiceimg.model.VIContentModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * 圈子说说
 */
public final class CircleMomentCursor extends Cursor<CircleMoment> {
    /**
     * Returns the entity's primaryKey as the row id; the id string field plays no part in it.
     */
    private static final CircleMoment_.CircleMomentIdGetter ID_GETTER = CircleMoment_.__ID_GETTER;

    /**
     * Each list column has its own converter instance in this cursor. Each one turns a list into
     * the string column that CircleMoment_ declares for it.
     */
    private final VIContentListConvert contentsConverter = new VIContentListConvert();

    private final MomentCommentListConvert commentsConverter = new MomentCommentListConvert();

    /**
     * The likes and collects columns use two separate StringListConvert instances, even though
     * their element types are the same.
     */
    private final StringListConvert likesConverter = new StringListConvert();

    private final StringListConvert collectsConverter = new StringListConvert();

    /**
     * Read once from the CircleMoment_ Property fields, so these ids always match the column ids
     * declared there.
     */
    private final static int __ID_id = CircleMoment_.id.id;
    private final static int __ID_circleId = CircleMoment_.circleId.id;
    private final static int __ID_sender = CircleMoment_.sender.id;
    private final static int __ID_createdTime = CircleMoment_.createdTime.id;
    private final static int __ID_topTime = CircleMoment_.topTime.id;
    private final static int __ID_text = CircleMoment_.text.id;
    private final static int __ID_contents = CircleMoment_.contents.id;
    private final static int __ID_comments = CircleMoment_.comments.id;
    private final static int __ID_likes = CircleMoment_.likes.id;
    private final static int __ID_collects = CircleMoment_.collects.id;

    public CircleMomentCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CircleMoment_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(CircleMoment entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its database table and also fills any IDs (e.g. relations).
     *
     * @return The row ID of the put object.
     */
    @Override
    public final long put(CircleMoment entity) {
        String id = entity.getId();
        // Setting the id to 0 when a value is null tells the collect call to skip that slot. The
        // column is then left unset rather than written as an empty value.
        int __id = id != null ? __ID_id : 0;
        String circleId = entity.getCircleId();
        int __id2 = circleId != null ? __ID_circleId : 0;
        String sender = entity.getSender();
        int __id3 = sender != null ? __ID_sender : 0;
        String text = entity.getText();
        int __id4 = text != null ? __ID_text : 0;

        // The first call opens the row with PUT_FLAG_FIRST. Reordering the calls, or dropping one,
        // would break the sequence the final call relies on.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id, id, __id2, circleId, __id3, sender, __id4, text);

        ArrayList<VIContentModel> contents = entity.getContents();
        int __id5 = contents != null ? __ID_contents : 0;
        ArrayList<MomentCommentModel> comments = entity.getComments();
        int __id6 = comments != null ? __ID_comments : 0;
        ArrayList<String> likes = entity.getLikes();
        int __id7 = likes != null ? __ID_likes : 0;
        ArrayList<String> collects = entity.getCollects();
        int __id8 = collects != null ? __ID_collects : 0;

        // The middle call passes flag 0 because it neither opens nor finishes the row. A converter
        // runs only for a list that is non-null.
        collect400000(cursor, 0, 0,
                __id5, __id5 != 0 ? contentsConverter.convertToDatabaseValue(contents) : null, __id6, __id6 != 0 ? commentsConverter.convertToDatabaseValue(comments) : null, __id7, __id7 != 0 ? likesConverter.convertToDatabaseValue(likes) : null, __id8, __id8 != 0 ? collectsConverter.convertToDatabaseValue(collects) : null);

        // The final call with PUT_FLAG_COMPLETE commits the row and returns its id. A primary key
        // of 0 gets a newly assigned id, and the trailing zero pairs fill unused slots.
        long __assignedId = collect004000(cursor, entity.getPrimaryKey(), PUT_FLAG_COMPLETE,
                __ID_createdTime, entity.getCreatedTime(), __ID_topTime, entity.getTopTime(), 0, 0,
                0, 0);

        // Storing the returned id lets a later put of the same object update this row instead of
        // creating another.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<CircleMoment> {
        @Override
        public Cursor<CircleMoment> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CircleMomentCursor(tx, cursor, boxStore);
        }
    }
}
