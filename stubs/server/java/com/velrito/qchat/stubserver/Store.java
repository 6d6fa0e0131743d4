/*
 * Replacement of the app's server for tests and the start: the in-memory state (accounts keyed by
 * phone, friends, invites, circles, moments, voiceimg posts, wallet orders, red packets, files) and
 * the small helpers every area shares (ids, clock, paging).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

final class Store {

    /** Friends an account may have before it buys seats (invites past it get 1006). */
    static final int FREE_FRIEND_SEATS = 50;

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    static final class Account {
        String phone;
        String name = "";
        String avatar = "";
        long createdTime;
        boolean searchMe = true;
        JsonObject alipay;
        String master;
        String pushToken;
        int seats = FREE_FRIEND_SEATS;
        JsonObject detail = new JsonObject();
        JsonArray collections = new JsonArray();
        JsonArray blockers = new JsonArray();
        boolean extendPrivacy;
        // wallet, money in fen
        String walletId;
        long walletCreated;
        int amount;
        int banedAmount;
        String password;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("phoneNumber", phone);
            json.addProperty("name", name);
            json.addProperty("profilePictureId", avatar);
            json.addProperty("createdTime", createdTime);
            json.addProperty("searchMe", searchMe);
            if (alipay != null) json.add("aliPay", alipay);
            return json;
        }

        JsonObject walletJson() {
            JsonObject json = new JsonObject();
            json.addProperty("_id", walletId);
            json.addProperty("amount", amount);
            json.addProperty("banedAmount", banedAmount);
            json.addProperty("createdTime", walletCreated);
            json.addProperty("isSetPassword", password != null);
            return json;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** owner phone -> friend phone -> FriendResultModel JSON */
    final Map<String, Map<String, JsonObject>> friends = new LinkedHashMap<>();
    /** device id -> phone of the account last logged in on it */
    final Map<String, String> devices = new LinkedHashMap<>();
    /** phone -> the one device id allowed to hold the socket */
    final Map<String, String> currentDevice = new LinkedHashMap<>();
    final Map<String, JsonObject> invites = new LinkedHashMap<>();
    final Map<String, JsonObject> circles = new LinkedHashMap<>();
    final Map<String, JsonObject> moments = new LinkedHashMap<>();
    final Map<String, JsonObject> voiceimgs = new LinkedHashMap<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, JsonObject> redPackets = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();
    final Map<String, JsonObject> shares = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final List<JsonObject> pinMails = new ArrayList<>();
    final List<JsonObject> smsRequests = new ArrayList<>();

    private final AtomicLong counter = new AtomicLong();
    private long lastTime;

    /** 24 hex digits, like the ids the app shows (e.g. .../filesystem/5c42a990662bbd3705058196). */
    String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, counter.incrementAndGet());
    }

    /** Epoch milliseconds, strictly increasing so timestamp paging never loses an item. */
    synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    Account account(String phone) {
        return phone == null ? null : accounts.get(phone);
    }

    Map<String, JsonObject> friendsOf(String phone) {
        return friends.computeIfAbsent(phone, p -> new LinkedHashMap<>());
    }

    /** Normal friends (type 0) of phone. */
    List<String> friendIds(String phone) {
        List<String> ids = new ArrayList<>();
        for (JsonObject entry : friendsOf(phone).values()) {
            if (entry.get("type").getAsInt() == 0) ids.add(entry.get("friend").getAsString());
        }
        return ids;
    }

    /**
     * The app's paging: mode 1 = created after timestamp, mode 0 = created before it (a timestamp of
     * 0 or less means "from the newest"); newest first, at most limit (0 = all).
     */
    static JsonArray page(Collection<JsonObject> items, String timeKey, long timestamp, int mode, int limit) {
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject item : items) {
            long time = item.has(timeKey) ? item.get(timeKey).getAsLong() : 0;
            if (mode == 1 ? time > timestamp : (timestamp <= 0 || time < timestamp)) picked.add(item);
        }
        picked.sort((a, b) -> Long.compare(b.get(timeKey).getAsLong(), a.get(timeKey).getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject item : picked) {
            if (limit > 0 && out.size() >= limit) break;
            out.add(item);
        }
        return out;
    }

    static JsonArray array(Collection<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonPrimitive()) out.add(item.getAsString());
            }
        }
        return out;
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /** The key a client model uses for its id: "_id" when the body has it, else "id". */
    static String idKey(JsonObject json) {
        return json.has("_id") || !json.has("id") ? "_id" : "id";
    }

    static String id(JsonObject json) {
        String id = string(json, "_id");
        return id == null || id.isEmpty() ? string(json, "id") : id;
    }
}
