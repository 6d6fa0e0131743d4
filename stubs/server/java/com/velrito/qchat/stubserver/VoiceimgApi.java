/*
 * Replacement of the app's server for tests and the start: voiceimg posts (send, the feed of a
 * user and their friends, one post, one sender's posts, delete, like, comment, delete comment).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;

final class VoiceimgApi {

    private final Store store;

    VoiceimgApi(Store store) {
        this.store = store;
    }

    void routes(Http.Router router) {
        router.add("POST", "qchat/voice-image/post", this::send);
        router.add("GET", "qchat/voice-image/post/page", this::page);
        router.add("GET", "qchat/mine/{sender}/voice-image", this::senderPage);
        router.add("DELETE", "qchat/voice-image/post/{vid}", this::delete);
        router.add("POST", "qchat/voice-image/post/like/{vid}", this::like);
        router.add("POST", "qchat/voice-image/comment/{vid}", this::comment);
        router.add("DELETE", "qchat/voice-image/comment/{vid}/{cid}", this::deleteComment);
    }

    private Reply send(Req req) {
        JsonObject post = req.jsonObject();
        String sender = Store.string(post, "sender");
        String text = Store.string(post, "text");
        if (store.account(sender) == null) return Reply.error(1000, "no account");
        if (text != null && text.length() > 200) return Reply.error(1000, "text too long");
        CircleApi.dropDelegates(post);
        post.addProperty("_id", store.newId());
        post.addProperty("createdTime", store.now());
        if (text == null) post.addProperty("text", "");
        if (!post.has("contents")) post.add("contents", new JsonArray());
        post.add("comments", new JsonArray());
        post.add("likeList", new JsonArray());
        store.voiceimgs.put(post.get("_id").getAsString(), post);
        return Reply.ok(FriendApi.created(post));
    }

    /** postId alone: that post (as an array); userId: the posts of the user and their friends. */
    private Reply page(Req req) {
        String postId = req.query("postId");
        if (postId != null) {
            JsonArray out = new JsonArray();
            JsonObject post = store.voiceimgs.get(postId);
            if (post != null) out.add(post);
            return Reply.ok(out);
        }
        String user = req.query("userId");
        if (store.account(user) == null) return Reply.error(1000, "no account");
        List<String> senders = store.friendIds(user);
        senders.add(user);
        List<JsonObject> feed = new ArrayList<>();
        for (JsonObject post : store.voiceimgs.values()) {
            if (senders.contains(Store.string(post, "sender"))) feed.add(post);
        }
        return Reply.ok(Store.page(feed, "createdTime", req.queryLong("timestamp", 0),
                (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }

    private Reply senderPage(Req req) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : store.voiceimgs.values()) {
            if (req.param("sender").equals(Store.string(post, "sender"))) posts.add(post);
        }
        return Reply.ok(Store.page(posts, "createdTime", req.queryLong("timestamp", 0),
                (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }

    private Reply delete(Req req) {
        return store.voiceimgs.remove(req.param("vid")) == null ? Reply.error(1000, "no post") : Reply.ok();
    }

    /** There is no unlike call: a like is kept once per user. */
    private Reply like(Req req) {
        JsonObject post = store.voiceimgs.get(req.param("vid"));
        String user = Store.string(req.jsonObject(), "user");
        if (post == null || store.account(user) == null) return Reply.error(1000, "no post");
        List<String> likes = Store.strings(post.get("likeList"));
        if (!likes.contains(user)) likes.add(user);
        post.add("likeList", Store.array(likes));
        return Reply.ok();
    }

    private Reply comment(Req req) {
        JsonObject post = store.voiceimgs.get(req.param("vid"));
        JsonObject comment = req.jsonObject();
        String content = Store.string(comment, "content");
        if (post == null) return Reply.error(1000, "no post");
        if (store.account(Store.string(comment, "sender")) == null || content == null || content.length() > 200) {
            return Reply.error(1000, "invalid comment");
        }
        comment.addProperty("_id", store.newId());
        comment.addProperty("voiceimgID", req.param("vid"));
        comment.addProperty("createdTime", store.now());
        post.getAsJsonArray("comments").add(comment);
        return Reply.ok(FriendApi.created(comment));
    }

    private Reply deleteComment(Req req) {
        JsonObject post = store.voiceimgs.get(req.param("vid"));
        if (post == null) return Reply.error(1000, "no post");
        return CircleApi.removeById(post.getAsJsonArray("comments"), req.param("cid")) ? Reply.ok() : Reply.error(1000, "no comment");
    }
}
