/*
 * Writes Voiceimg objects into an ObjectBox store through a native cursor. put reads each field
 * and turns the three ArrayList fields into strings with their converters. It then hands all
 * values to the native layer in two collect calls: the first opens the write, and the second
 * completes it and returns the stored key. That key is copied back onto the object. Property ids
 * and the key getter are read from Voiceimg_ when this class is initialised.
 */
package com.velrito.qchat.voiceimg.model;

import com.velrito.qchat.database.convert.StringListConvert;
import com.velrito.qchat.database.convert.VICommentListConvert;
import com.velrito.qchat.database.convert.VIContentListConvert;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * This class is intended to be used by internal code only.
 */
public final class VoiceimgCursor extends Cursor<Voiceimg> {
    /**
     * There is one converter per list field, and each is kept for the life of the cursor and
     * reused on every put.
     */
    private final VIContentListConvert contentsConverter = new VIContentListConvert();
    private final VICommentListConvert commentsConverter = new VICommentListConvert();
    private final StringListConvert likesConverter = new StringListConvert();

    private static final Voiceimg_.VoiceimgIdGetter ID_GETTER = Voiceimg_.__ID_GETTER;

    /**
     * These are copied from Voiceimg_ once, so put does not have to look them up on each call.
     */
    private static final int __ID_id = Voiceimg_.id.id;
    private static final int __ID_sender = Voiceimg_.sender.id;
    private static final int __ID_text = Voiceimg_.text.id;
    private static final int __ID_contents = Voiceimg_.contents.id;
    private static final int __ID_comments = Voiceimg_.comments.id;
    private static final int __ID_likes = Voiceimg_.likes.id;
    private static final int __ID_createdTime = Voiceimg_.createdTime.id;

    public VoiceimgCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, Voiceimg_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public final long getId(Voiceimg entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Voiceimg entity) {
        String id = entity.getId();
        // A property id of 0 tells the collect calls to skip that slot, so a null field is not
        // written.
        int __id1 = id != null ? __ID_id : 0;
        String sender = entity.getSender();
        int __id2 = sender != null ? __ID_sender : 0;
        String text = entity.getText();
        int __id3 = text != null ? __ID_text : 0;

        java.util.ArrayList<VIContentModel> contents = entity.getContents();
        int __id4 = contents != null ? __ID_contents : 0;
        // The converter runs only for non-null lists; for example, a null likes list gives __id6 0
        // and likes1 null, and nothing is converted.
        String contents1 = __id4 != 0 ? contentsConverter.convertToDatabaseValue(contents) : null;
        java.util.ArrayList<VICommentModel> comments = entity.getComments();
        int __id5 = comments != null ? __ID_comments : 0;
        String comments1 = __id5 != 0 ? commentsConverter.convertToDatabaseValue(comments) : null;
        java.util.ArrayList<String> likes = entity.getLikes();
        int __id6 = likes != null ? __ID_likes : 0;
        String likes1 = __id6 != 0 ? likesConverter.convertToDatabaseValue(likes) : null;

        int __id8 = __ID_createdTime;
        long createdTime = entity.getCreatedTime();
        // The first chunk carries four values with key 0 and PUT_FLAG_FIRST, and the put is
        // finished only by the second call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, id, __id2, sender, __id3, text, __id4, contents1);
        // The second chunk passes the object's primary key and PUT_FLAG_COMPLETE, and unused slots
        // get id 0. In ObjectBox a key of 0 asks the store to assign a new one, so an object not
        // yet stored gets its key here.
        long __assignedId = collect313311(cursor, entity.getPrimaryKey(), PUT_FLAG_COMPLETE, __id5, comments1, __id6, likes1, 0, null, 0, null, __id8, createdTime,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the returned key back lets a later put of the same object reuse that key instead
        // of being given a new one.
        entity.setPrimaryKey(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Voiceimg> {
        @Override
        public Cursor<Voiceimg> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new VoiceimgCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
