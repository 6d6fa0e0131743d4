/*
 * Replacement of the app's server for tests and the start: friends (list, remark and note,
 * privacy, delete) and invites (to be friends or to join a circle: create, resolve, query).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;
import com.velrito.qchat.stubserver.Store.Account;

final class FriendApi {

    /** An invite can be answered for 24 hours. */
    static final long INVITE_LIFETIME = 24L * 60 * 60 * 1000;

    private final Store store;

    FriendApi(Store store) {
        this.store = store;
    }

    void routes(Http.Router router) {
        router.add("GET", "qchat/friends/{uid}", this::friends);
        router.add("DELETE", "qchat/friends/{uid}/{fid}", this::deleteFriend);
        router.add("PUT", "qchat/friends/{uid}/{fid}", this::updateFriend);
        router.add("POST", "qchat/invite", this::inviteFriend);
        router.add("POST", "qchat/invite/circle", this::inviteCircle);
        router.add("POST", "qchat/invite/resolve", this::resolve);
        router.add("GET", "qchat/invite/query", this::query);
    }

    private Reply friends(Req req) {
        if (store.account(req.param("uid")) == null) return Reply.error(1000, "no account");
        JsonArray out = new JsonArray();
        for (JsonObject friend : store.friendsOf(req.param("uid")).values()) out.add(friend);
        return Reply.ok(out);
    }

    /** My entry goes; on the other side I stay, marked 2 (removed by the other). */
    private Reply deleteFriend(Req req) {
        String uid = req.param("uid");
        String fid = req.param("fid");
        if (store.friendsOf(uid).remove(fid) == null) return Reply.error(1000, "not a friend");
        JsonObject mine = store.friendsOf(fid).get(uid);
        if (mine != null) mine.addProperty("type", 2);
        return Reply.ok();
    }

    /** Same path for the form remark + note and the form privacy. */
    private Reply updateFriend(Req req) {
        JsonObject friend = store.friendsOf(req.param("uid")).get(req.param("fid"));
        if (friend == null) return Reply.error(1000, "not a friend");
        String remark = req.form("remark");
        String note = req.form("note");
        if (remark != null) {
            if (remark.length() > 20) return Reply.error(1000, "remark too long");
            friend.addProperty("remark", remark);
        }
        if (note != null) {
            if (note.length() > 200) return Reply.error(1000, "note too long");
            friend.addProperty("note", note);
        }
        if (req.form("privacy") != null) friend.addProperty("privacy", req.formInt("privacy", 0));
        return Reply.ok();
    }

    private Reply inviteFriend(Req req) {
        String originator = req.form("originator");
        String accepter = req.form("accepter");
        Account from = store.account(originator);
        if (from == null || !Store.isMobile(accepter) || accepter.equals(originator)) {
            return Reply.error(1000, "invalid invite");
        }
        if (store.friendIds(originator).size() >= from.seats) return Reply.error(1006, "invite limit reached");
        JsonObject invite = newInvite(0, null, originator, accepter, req.form("content"));
        return Reply.ok(created(invite));
    }

    /** One invite per accepter, answered in the order the accepters were sent. */
    private Reply inviteCircle(Req req) {
        String circleId = req.form("targetId");
        String originator = req.form("originator");
        JsonObject circle = store.circles.get(circleId);
        if (circle == null || !CircleApi.isMember(circle, originator)) return Reply.error(1000, "not in circle");
        JsonArray out = new JsonArray();
        for (String accepter : req.formList("accepters[]")) {
            out.add(created(newInvite(1, circleId, originator, accepter, req.form("content"))));
        }
        return Reply.ok(out);
    }

    private JsonObject newInvite(int kind, String targetId, String originator, String accepter, String content) {
        JsonObject invite = new JsonObject();
        invite.addProperty("_id", store.newId());
        invite.addProperty("kind", kind);
        if (targetId != null) invite.addProperty("targetId", targetId);
        invite.addProperty("originator", originator);
        invite.addProperty("accepter", accepter);
        invite.addProperty("content", content == null ? "" : content);
        invite.addProperty("createdTime", store.now());
        invite.addProperty("status", 0);
        store.invites.put(invite.get("_id").getAsString(), invite);
        return invite;
    }

    static JsonObject created(JsonObject item) {
        JsonObject result = new JsonObject();
        result.addProperty("_id", Store.id(item));
        result.add("createdTime", item.get("createdTime"));
        return result;
    }

    /** method 1 accepts (friends both ways, or a new circle member), 0 rejects. */
    private Reply resolve(Req req) {
        JsonObject invite = store.invites.get(req.form("inviteId"));
        if (invite == null) return Reply.error(1000, "no invite");
        if (invite.get("status").getAsInt() != 0) return Reply.error(1000, "already answered");
        if (store.now() > invite.get("createdTime").getAsLong() + INVITE_LIFETIME) return Reply.error(1000, "invite expired");
        boolean accept = req.formInt("method", 0) == 1;
        invite.addProperty("status", accept ? 2 : 1);
        if (!accept) return Reply.ok();
        String originator = invite.get("originator").getAsString();
        String accepter = invite.get("accepter").getAsString();
        if (invite.get("kind").getAsInt() == 0) {
            befriend(originator, accepter);
            befriend(accepter, originator);
        } else {
            JsonObject circle = store.circles.get(Store.string(invite, "targetId"));
            if (circle == null) return Reply.error(1000, "no circle");
            List<String> members = Store.strings(circle.get("members"));
            if (!members.contains(accepter)) circle.getAsJsonArray("members").add(accepter);
        }
        return Reply.ok();
    }

    private void befriend(String owner, String friend) {
        Map<String, JsonObject> list = store.friendsOf(owner);
        JsonObject entry = list.get(friend);
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("friend", friend);
            entry.addProperty("remark", "");
            entry.addProperty("note", "");
            entry.addProperty("privacy", 0);
            entry.addProperty("createdTime", store.now());
            list.put(friend, entry);
        }
        entry.addProperty("type", 0);
    }

    /** The invites of one kind that the user sent or received, paged by createdTime. */
    private Reply query(Req req) {
        int kind = (int) req.queryLong("kind", 0);
        String user = req.query("user");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject invite : store.invites.values()) {
            if (invite.get("kind").getAsInt() != kind) continue;
            if (user != null && (user.equals(Store.string(invite, "originator")) || user.equals(Store.string(invite, "accepter")))) {
                mine.add(invite);
            }
        }
        return Reply.ok(Store.page(mine, "createdTime", req.queryLong("timestamp", 0),
                (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }
}
