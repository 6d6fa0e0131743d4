/*
 * Replacement of the app's server for tests and the start: accounts keyed by phone (SMS stand-in,
 * login with everything the app syncs, register, push token, logout, device authorisation),
 * profiles and details, the Alipay auth calls and the backup lists.
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;
import com.velrito.qchat.stubserver.Store.Account;

final class AccountApi {

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void routes(Http.Router router) {
        router.add("POST", "qchat/sms/login", this::sendSms);
        router.add("POST", "qchat/login/{phone}", this::login);
        router.add("POST", "qchat/account-profile/", this::profiles);
        router.add("POST", "qchat/account-profile/{phone}", this::register);
        router.add("PUT", "qchat/account-profile/{phone}", this::updateProfile);
        router.add("PUT", "qchat/account-device-information/device/logout/{deviceId}", this::logout);
        router.add("GET", "qchat/account-device-information/device/{deviceId}", this::authDevice);
        router.add("PUT", "qchat/account-device-information/{phone}", this::registerToken);
        router.add("GET", "qchat/mine/{uid}", this::detail);
        router.add("PUT", "qchat/mine/{uid}/personal-info", this::updateDetail);
        router.add("GET", "qchat/third-party-login/alipay/{id}", this::alipayAuthInfo);
        router.add("POST", "qchat/third-party-login/alipay/{id}", this::alipayBind);
        router.add("DELETE", "qchat/third-party-login/alipay/{id}", this::alipayUnbind);
        router.add("POST", "qchat/backup-transaction/{uid}", this::backup);
    }

    /** The app makes and checks its own code; the request is only recorded, nothing is sent. */
    private Reply sendSms(Req req) {
        if (!Store.isMobile(req.form("phoneNumber"))) return Reply.error(1000, "invalid phone");
        JsonObject sms = new JsonObject();
        sms.addProperty("phoneNumber", req.form("phoneNumber"));
        sms.addProperty("code", req.form("code"));
        sms.addProperty("createdTime", store.now());
        store.smsRequests.add(sms);
        return Reply.ok();
    }

    private Reply login(Req req) {
        String phone = req.param("phone");
        if (!Store.isMobile(phone)) return Reply.error(1000, "invalid phone");
        Account account = store.account(phone);
        if (account == null) {
            // unknown phone: an answer without account sends the app to registration
            return Reply.ok(new JsonObject());
        }
        bindDevice(phone, req.jsonObject().get("deviceInfo"));
        return Reply.ok(loginResult(account));
    }

    JsonObject loginResult(Account account) {
        String phone = account.phone;
        JsonObject result = new JsonObject();
        result.add("account", account.toJson());

        JsonObject backup = new JsonObject();
        backup.add("collections", account.collections);
        backup.add("blackList", account.blockers);
        backup.addProperty("extendPrivacy", account.extendPrivacy);
        result.add("backupTransaction", backup);

        JsonArray circles = new JsonArray();
        int moments = 0;
        for (JsonObject circle : store.circles.values()) {
            if (CircleApi.isMember(circle, phone)) circles.add(circle);
        }
        for (JsonObject moment : store.moments.values()) {
            if (phone.equals(Store.string(moment, "sender"))) moments++;
        }
        result.add("circles", circles);

        int voiceimgs = 0;
        for (JsonObject post : store.voiceimgs.values()) {
            if (phone.equals(Store.string(post, "sender"))) voiceimgs++;
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("circleMoment", moments);
        counts.addProperty("voiceImage", voiceimgs);
        counts.addProperty("collect", account.collections.size());
        result.add("countList", counts);

        JsonObject detail = new JsonObject();
        detail.add("personalInfo", detail(account));
        result.add("myDetail", detail);

        JsonArray friends = new JsonArray();
        for (JsonObject friend : store.friendsOf(phone).values()) friends.add(friend);
        result.add("friends", friends);
        result.add("walletInfo", account.walletJson());
        result.add("crossAccount", crossAccount(account));
        return result;
    }

    /** The master account and every account registered with it as master. */
    private JsonObject crossAccount(Account account) {
        String master = account.master != null ? account.master : account.phone;
        JsonArray slaves = new JsonArray();
        for (Account other : store.accounts.values()) {
            if (master.equals(other.master) && !master.equals(other.phone)) slaves.add(other.phone);
        }
        JsonObject json = new JsonObject();
        json.addProperty("_id", master);
        json.add("slaves", slaves);
        return json;
    }

    private Reply register(Req req) {
        String phone = req.param("phone");
        JsonObject body = req.jsonObject();
        String name = Store.string(body, "name");
        String avatar = Store.string(body, "profilePictureId");
        if (!Store.isMobile(phone) || name == null || name.isEmpty() || avatar == null || avatar.isEmpty()) {
            return Reply.error(1000, "invalid account");
        }
        Account account = store.account(phone);
        if (account == null) {
            account = new Account();
            account.phone = phone;
            account.createdTime = store.now();
            account.walletId = store.newId();
            account.walletCreated = account.createdTime;
            account.detail.addProperty("id", phone);
            store.accounts.put(phone, account);
        }
        account.name = name;
        account.avatar = avatar;
        String master = Store.string(body, "master");
        if (master != null && !master.equals(phone) && store.account(master) != null) account.master = master;
        bindDevice(phone, body.get("deviceInfo"));
        return Reply.ok();
    }

    /** The newest login of a phone owns the socket; the device it replaces is told to log out. */
    private void bindDevice(String phone, JsonElement deviceInfo) {
        String deviceId = deviceId(deviceInfo);
        if (deviceId == null) return;
        store.devices.put(deviceId, phone);
        store.currentDevice.put(phone, deviceId);
    }

    /** DeviceInfo(deviceId, rom): the "deviceId" field, else its first text field. */
    private static String deviceId(JsonElement deviceInfo) {
        if (deviceInfo == null || !deviceInfo.isJsonObject()) return null;
        JsonObject json = deviceInfo.getAsJsonObject();
        String id = Store.string(json, "deviceId");
        if (id != null && !id.isEmpty()) return id;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
        }
        return null;
    }

    private Reply registerToken(Req req) {
        Account account = store.account(req.param("phone"));
        if (account == null) return Reply.error(1000, "no account");
        account.pushToken = req.form("token");
        return Reply.ok();
    }

    private Reply logout(Req req) {
        String phone = store.devices.remove(req.param("deviceId"));
        if (phone != null && req.param("deviceId").equals(store.currentDevice.get(phone))) {
            store.currentDevice.remove(phone);
        }
        return Reply.ok();
    }

    /** login true = this device holds its account; false = a newer login replaced it; no data = unknown device. */
    private Reply authDevice(Req req) {
        String deviceId = req.param("deviceId");
        String phone = store.devices.get(deviceId);
        if (phone == null) return Reply.ok();
        JsonObject result = new JsonObject();
        result.addProperty("login", deviceId.equals(store.currentDevice.get(phone)));
        result.addProperty("device", deviceId);
        result.addProperty("token", store.account(phone) == null ? null : store.account(phone).pushToken);
        result.addProperty("user", phone);
        return Reply.ok(result);
    }

    /** getFriendsInfo: the profiles of the phones asked for; filter 1 (contacts) only those searchable. */
    private Reply profiles(Req req) {
        boolean contacts = req.formInt("filter", 0) == 1;
        JsonArray out = new JsonArray();
        for (String phone : req.formList("queryList[]")) {
            Account account = store.account(phone);
            if (account == null || (contacts && !account.searchMe)) continue;
            out.add(profile(account));
        }
        return Reply.ok(out);
    }

    /** An account as the app's FriendModel reads it (both the account keys and id/avatar). */
    static JsonObject profile(Account account) {
        JsonObject json = account.toJson();
        json.addProperty("id", account.phone);
        json.addProperty("avatar", account.avatar);
        return json;
    }

    /** Same path for the form (name, profilePictureId) and the JSON {"searchMe": Boolean}. */
    private Reply updateProfile(Req req) {
        Account account = store.account(req.param("phone"));
        if (account == null) return Reply.error(1000, "no account");
        if (req.json != null) {
            JsonElement searchMe = req.jsonObject().get("searchMe");
            if (searchMe != null) account.searchMe = searchMe.getAsBoolean();
            return Reply.ok();
        }
        String name = req.form("name");
        String avatar = req.form("profilePictureId");
        if (name != null) {
            if (name.isEmpty() || name.length() > 20) return Reply.error(1000, "invalid name");
            account.name = name;
        }
        if (avatar != null && !avatar.isEmpty()) account.avatar = avatar;
        return Reply.ok();
    }

    private JsonObject detail(Account account) {
        JsonObject detail = account.detail;
        for (String key : new String[]{"sign", "note", "email", "address"}) {
            if (!detail.has(key)) detail.addProperty(key, "");
        }
        detail.addProperty("id", account.phone);
        return detail;
    }

    private Reply detail(Req req) {
        Account account = store.account(req.param("uid"));
        if (account == null) return Reply.error(1000, "no account");
        JsonObject result = new JsonObject();
        result.add("personalInfo", detail(account));
        return Reply.ok(result);
    }

    private Reply updateDetail(Req req) {
        Account account = store.account(req.param("uid"));
        if (account == null) return Reply.error(1000, "no account");
        JsonObject body = req.jsonObject();
        for (String key : new String[]{"sign", "note", "email", "address"}) {
            String value = Store.string(body, key);
            if (value != null) account.detail.addProperty(key, value);
        }
        return Reply.ok();
    }

    /**
     * Stand-in for Alipay sign-in: the auth info string the app hands to AuthTask.authV2 is built
     * here, and the auth code that comes back is bound as the account's Alipay user.
     */
    private Reply alipayAuthInfo(Req req) {
        Account account = store.account(req.param("id"));
        if (account == null) return Reply.error(1000, "no account");
        // The sign here is only the hex form of a Java string hash of "auth" plus the phone, not
        // an RSA2 signature over the other fields as sign_type states, and app_id is a fixed text
        // rather than a registered application id as Alipay's sign-in expects.
        String info = "apiname=com.alipay.account.auth&app_id=stand-in&biz_type=openservice&method=alipay.open.auth.sdk.code.get"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + account.phone
                + "&sign=" + Integer.toHexString(("auth" + account.phone).hashCode());
        return Reply.ok(info);
    }

    private Reply alipayBind(Req req) {
        Account account = store.account(req.param("id"));
        String code = req.form("code");
        if (account == null || code == null || code.isEmpty()) return Reply.error(1000, "auth failed");
        JsonObject alipay = new JsonObject();
        alipay.addProperty("nickName", account.name);
        alipay.addProperty("avatar", account.avatar);
        // The auth code is never exchanged with Alipay. The user id is built locally from the
        // code's hash, so the same code always gives the same id, and the nickname and avatar are
        // copied from the account instead of coming from Alipay.
        alipay.addProperty("userId", "2088" + String.format("%012d", Math.abs((long) code.hashCode())));
        alipay.addProperty("isCertified", "T");
        account.alipay = alipay;
        return Reply.ok(account.toJson());
    }

    private Reply alipayUnbind(Req req) {
        Account account = store.account(req.param("id"));
        if (account == null) return Reply.error(1000, "no account");
        account.alipay = null;
        return Reply.ok();
    }

    /** One URL for three uses, told apart by the key present: collections, blockers or extendPrivacy. */
    private Reply backup(Req req) {
        Account account = store.account(req.param("uid"));
        if (account == null) return Reply.error(1000, "no account");
        JsonObject body = req.jsonObject();
        if (body.has("collections") && body.get("collections").isJsonArray()) {
            JsonArray collections = new JsonArray();
            for (JsonElement item : body.getAsJsonArray("collections")) {
                if (!item.isJsonObject()) continue;
                JsonObject collection = item.getAsJsonObject();
                if (Store.id(collection) == null || Store.id(collection).isEmpty()) {
                    collection.addProperty("_id", store.newId());
                }
                if (!collection.has("createdTime") || collection.get("createdTime").getAsLong() == 0) {
                    collection.addProperty("createdTime", store.now());
                }
                collections.add(collection);
            }
            account.collections = collections;
        }
        if (body.has("blockers") && body.get("blockers").isJsonArray()) {
            account.blockers = body.getAsJsonArray("blockers");
        }
        if (body.has("extendPrivacy")) {
            JsonElement privacy = body.get("extendPrivacy");
            account.extendPrivacy = privacy instanceof JsonPrimitive && privacy.getAsBoolean();
        }
        return Reply.ok();
    }
}
