/*
 * Replacement of the app's server for tests and the start: circles (create, get, update, managers,
 * quit / remove members) and their moments (send, circle status, pages, single, pin, like,
 * collect, delete, comment, delete comment).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;

final class CircleApi {

    private final Store store;

    CircleApi(Store store) {
        this.store = store;
    }

    void routes(Http.Router router) {
        router.add("POST", "qchat/circle/{creator}", this::create);
        router.add("GET", "qchat/circle/{cid}", this::get);
        router.add("PUT", "qchat/circle/quit/{cid}", this::removeMembers);
        router.add("PUT", "qchat/circle/{cid}", this::update);
        router.add("POST", "qchat/circle-moments/timeline", this::sendMoment);
        router.add("POST", "qchat/circle-moments/get-circleids-status", this::status);
        router.add("GET", "qchat/circle-moments/query-moment", this::circlePage);
        router.add("GET", "qchat/mine/{uid}/circle-moment", this::userPage);
        router.add("GET", "qchat/circle-moments/query-single-moment/{mid}", this::single);
        router.add("GET", "qchat/circle-moments/top-moment/{cid}", this::pinned);
        router.add("POST", "qchat/circle-moments/top-moment/{mid}", this::pin);
        router.add("POST", "qchat/circle-moments/like", req -> mark(req, "likeList"));
        router.add("POST", "qchat/circle-moments/collect", req -> mark(req, "collectList"));
        router.add("PUT", "qchat/circle-moments/moment", this::deleteMoment);
        router.add("POST", "qchat/circle-moments/comment/{mid}", this::comment);
        router.add("DELETE", "qchat/circle-moments/comment/{mid}/{cid}", this::deleteComment);
    }

    static boolean isMember(JsonObject circle, String phone) {
        return phone != null && (phone.equals(Store.string(circle, "creator"))
                || Store.strings(circle.get("members")).contains(phone));
    }

    private Reply create(Req req) {
        String creator = req.param("creator");
        String name = req.form("name");
        if (store.account(creator) == null) return Reply.error(1000, "no account");
        if (name == null || name.trim().isEmpty() || name.length() > 20) return Reply.error(1000, "invalid name");
        JsonObject circle = new JsonObject();
        circle.addProperty("_id", store.newId());
        circle.addProperty("name", name);
        circle.addProperty("creator", creator);
        circle.addProperty("avatar", req.form("avatar") == null ? "" : req.form("avatar"));
        // The creator is no member: the app counts members + 1 and adds the creator itself.
        circle.add("members", new JsonArray());
        circle.add("managers", new JsonArray());
        circle.addProperty("createdTime", store.now());
        store.circles.put(circle.get("_id").getAsString(), circle);
        return Reply.ok(FriendApi.created(circle));
    }

    /** An array, as the app reads it; empty when the circle is gone. */
    private Reply get(Req req) {
        JsonArray out = new JsonArray();
        JsonObject circle = store.circles.get(req.param("cid"));
        if (circle != null) out.add(circle);
        return Reply.ok(out);
    }

    /** Same path for the form (name, avatar) and the JSON {"managers": [...]} (the whole new list). */
    private Reply update(Req req) {
        JsonObject circle = store.circles.get(req.param("cid"));
        if (circle == null) return Reply.error(1000, "no circle");
        if (req.json != null) {
            JsonElement managers = req.jsonObject().get("managers");
            if (managers == null || !managers.isJsonArray()) return Reply.error(1000, "no managers");
            JsonArray kept = new JsonArray();
            for (String manager : Store.strings(managers)) {
                if (isMember(circle, manager)) kept.add(manager);
            }
            circle.add("managers", kept);
            return Reply.ok();
        }
        String name = req.form("name");
        if (name != null) {
            if (name.trim().isEmpty() || name.length() > 20) return Reply.error(1000, "invalid name");
            circle.addProperty("name", name);
        }
        if (req.form("avatar") != null) circle.addProperty("avatar", req.form("avatar"));
        return Reply.ok();
    }

    /** Quit (the user alone) or remove members; removed users also lose manager rights. */
    private Reply removeMembers(Req req) {
        JsonObject circle = store.circles.get(req.param("cid"));
        if (circle == null) return Reply.error(1000, "no circle");
        List<String> users = Store.strings(req.jsonObject().get("users"));
        List<String> members = Store.strings(circle.get("members"));
        List<String> managers = Store.strings(circle.get("managers"));
        members.removeAll(users);
        managers.removeAll(users);
        circle.add("members", Store.array(members));
        circle.add("managers", Store.array(managers));
        return Reply.ok();
    }

    private Reply sendMoment(Req req) {
        JsonObject body = req.jsonObject();
        String circleId = Store.string(body, "circleId");
        String sender = Store.string(body, "sender");
        JsonObject circle = store.circles.get(circleId);
        if (circle == null || !isMember(circle, sender)) return Reply.error(1000, "not in circle");
        JsonObject moment = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        dropDelegates(moment);
        moment.addProperty("_id", store.newId());
        moment.addProperty("circleId", circleId);
        moment.addProperty("sender", sender);
        moment.addProperty("createdTime", store.now());
        moment.addProperty("topTime", 0L);
        if (!moment.has("text")) moment.addProperty("text", "");
        moment.add("comments", new JsonArray());
        moment.add("likeList", new JsonArray());
        moment.add("collectList", new JsonArray());
        store.moments.put(moment.get("_id").getAsString(), moment);
        return Reply.ok(FriendApi.created(moment));
    }

    /** Kotlin "by lazy" fields that Gson wrote out (createdDate$delegate, ...) are not data. */
    static void dropDelegates(JsonObject json) {
        json.entrySet().removeIf(entry -> entry.getKey().endsWith("$delegate"));
    }

    private List<JsonObject> momentsOf(String circleId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject moment : store.moments.values()) {
            if (circleId.equals(Store.string(moment, "circleId"))) out.add(moment);
        }
        return out;
    }

    private Reply status(Req req) {
        JsonArray out = new JsonArray();
        for (String circleId : Store.strings(req.jsonObject().get("circleIds"))) {
            List<JsonObject> moments = momentsOf(circleId);
            int pinned = 0;
            for (JsonObject moment : moments) {
                if (moment.get("topTime").getAsLong() > 0) pinned++;
            }
            JsonObject status = new JsonObject();
            status.addProperty("circleId", circleId);
            status.addProperty("momentCount", moments.size());
            status.addProperty("topMomentCount", pinned);
            JsonArray newest = Store.page(moments, "createdTime", 0, 0, 1);
            if (newest.size() > 0) status.add("newStatus", newest.get(0));
            out.add(status);
        }
        return Reply.ok(out);
    }

    private Reply circlePage(Req req) {
        String circleId = req.query("circleId");
        return Reply.ok(Store.page(momentsOf(circleId == null ? "" : circleId), "createdTime",
                req.queryLong("timestamp", 0), (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }

    private Reply userPage(Req req) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject moment : store.moments.values()) {
            if (req.param("uid").equals(Store.string(moment, "sender"))) mine.add(moment);
        }
        return Reply.ok(Store.page(mine, "createdTime",
                req.queryLong("timestamp", 0), (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }

    private Reply single(Req req) {
        JsonObject moment = store.moments.get(req.param("mid"));
        return moment == null ? Reply.error(1000, "no moment") : Reply.ok(moment);
    }

    /** The circle's pinned moments, the latest pinned first. */
    private Reply pinned(Req req) {
        List<JsonObject> pinned = new ArrayList<>();
        for (JsonObject moment : momentsOf(req.param("cid"))) {
            if (moment.get("topTime").getAsLong() > 0) pinned.add(moment);
        }
        return Reply.ok(Store.page(pinned, "topTime", 0, 0, 0));
    }

    /** mode 1 pins (topTime = now), 0 unpins (topTime = 0). */
    private Reply pin(Req req) {
        JsonObject moment = store.moments.get(req.param("mid"));
        if (moment == null) return Reply.error(1000, "no moment");
        moment.addProperty("topTime", req.formInt("mode", 0) == 1 ? store.now() : 0L);
        JsonObject result = new JsonObject();
        result.add("topTime", moment.get("topTime"));
        return Reply.ok(result);
    }

    /** mode 0 adds the user to the list (like / collect), 1 takes it out. */
    private Reply mark(Req req, String listKey) {
        JsonObject moment = store.moments.get(req.form("momentId"));
        String user = req.form("user");
        if (moment == null || store.account(user) == null) return Reply.error(1000, "no moment");
        List<String> users = Store.strings(moment.get(listKey));
        users.remove(user);
        if (req.formInt("mode", 0) == 0) users.add(user);
        moment.add(listKey, Store.array(users));
        return Reply.ok();
    }

    private Reply deleteMoment(Req req) {
        return store.moments.remove(req.form("momentId")) == null ? Reply.error(1000, "no moment") : Reply.ok();
    }

    private Reply comment(Req req) {
        JsonObject moment = store.moments.get(req.param("mid"));
        JsonObject comment = req.jsonObject();
        String content = Store.string(comment, "content");
        if (moment == null) return Reply.error(1000, "no moment");
        if (store.account(Store.string(comment, "sender")) == null || content == null || content.length() > 200) {
            return Reply.error(1000, "invalid comment");
        }
        comment.addProperty(Store.idKey(comment), store.newId());
        comment.addProperty("momentId", req.param("mid"));
        comment.addProperty("createdTime", store.now());
        moment.getAsJsonArray("comments").add(comment);
        JsonObject result = new JsonObject();
        result.addProperty("_id", Store.id(comment));
        result.add("createdTime", comment.get("createdTime"));
        return Reply.ok(result);
    }

    private Reply deleteComment(Req req) {
        JsonObject moment = store.moments.get(req.param("mid"));
        if (moment == null) return Reply.error(1000, "no moment");
        return removeById(moment.getAsJsonArray("comments"), req.param("cid")) ? Reply.ok() : Reply.error(1000, "no comment");
    }

    static boolean removeById(JsonArray items, String id) {
        for (Iterator<JsonElement> it = items.iterator(); it.hasNext(); ) {
            JsonElement item = it.next();
            if (item.isJsonObject() && id.equals(Store.id(item.getAsJsonObject()))) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
