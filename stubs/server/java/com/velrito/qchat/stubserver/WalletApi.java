/*
 * Replacement of the app's server for tests and the start: the wallet (balance, pay password),
 * base products, orders and their payment, pay records, withdrawal and red packets. Paying from
 * the wallet balance is done for real; WeChat Pay and Alipay are stand-ins: the app gets the
 * parameters it hands to their SDKs, and such an order is never paid (its status stays 0).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;
import com.velrito.qchat.stubserver.Store.Account;

final class WalletApi {

    static final int RECHARGE = 1;
    static final int WITHDRAW = 2;
    static final int SEND_RED_PACKET = 3;
    static final int RECEIVE_RED_PACKET = 4;
    static final int FRIEND_SEAT = 5;
    static final int PAY_WECHAT = 0;
    static final int PAY_ALIPAY = 1;
    static final int PAY_WALLET = 999;
    static final long RED_PACKET_LIFETIME = 24L * 60 * 60 * 1000;

    private final Store store;
    private final JsonArray goods = new JsonArray();
    private final Random random = new Random();

    WalletApi(Store store) {
        this.store = store;
        // price in fen per unit; limit = the least count an order may have
        goods.add(goods("5c0000000000000000000001", "钱包充值", RECHARGE, 1, 1));
        goods.add(goods("5c0000000000000000000002", "余额提现", WITHDRAW, 1, 100));
        goods.add(goods("5c0000000000000000000003", "发红包", SEND_RED_PACKET, 1, 1));
        goods.add(goods("5c0000000000000000000004", "领红包", RECEIVE_RED_PACKET, 1, 1));
        goods.add(goods("5c0000000000000000000005", "好友席位", FRIEND_SEAT, 500, 1));
    }

    /** BaseGoodsModel: id under both "_id" and "id", name (also as subject), type, price, limit. */
    private static JsonObject goods(String id, String name, int type, int price, int limit) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", id);
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("subject", name);
        json.addProperty("type", type);
        json.addProperty("price", price);
        json.addProperty("limit", limit);
        return json;
    }

    void routes(Http.Router router) {
        router.add("GET", "qchat/base-product", req -> Reply.ok(goods));
        router.add("POST", "qchat/wallet/withdraw", this::withdraw);
        router.add("GET", "qchat/wallet/{userId}", this::wallet);
        router.add("PUT", "qchat/wallet/{userId}", this::setPassword);
        router.add("POST", "qchat/wallet/{userId}/verify-password", this::verifyPassword);
        router.add("POST", "qchat/wallet-orderinfo/{userId}", this::createOrder);
        router.add("GET", "qchat/wallet-orderinfo/status/{orderId}", this::order);
        router.add("GET", "qchat/wallet-orderinfo/page/{userId}", this::records);
        router.add("POST", "qchat/in-app-payment", this::pay);
        router.add("POST", "qchat/redpacket/receive/{rpId}", this::receive);
        router.add("GET", "qchat/redpacket/{rpId}", this::redPacket);
    }

    private JsonObject goodsById(String id) {
        for (JsonElement item : goods) {
            if (item.getAsJsonObject().get("_id").getAsString().equals(id)) return item.getAsJsonObject();
        }
        return null;
    }

    private JsonObject goodsOfType(int type) {
        for (JsonElement item : goods) {
            if (item.getAsJsonObject().get("type").getAsInt() == type) return item.getAsJsonObject();
        }
        return null;
    }

    private Reply wallet(Req req) {
        Account account = store.account(req.param("userId"));
        return account == null ? Reply.error(1000, "no account") : Reply.ok(account.walletJson());
    }

    /** The old password must match once one is set. */
    private Reply setPassword(Req req) {
        Account account = store.account(req.param("userId"));
        String newPassword = req.form("newPassword");
        if (account == null || newPassword == null || newPassword.isEmpty()) return Reply.error(1000, "invalid password");
        if (account.password != null && !account.password.equals(req.form("password"))) return Reply.error(1017, "wrong password");
        account.password = newPassword;
        return Reply.ok();
    }

    private Reply verifyPassword(Req req) {
        Account account = store.account(req.param("userId"));
        if (account == null) return Reply.error(1000, "no account");
        return passwordMatches(account, req.form("password")) ? Reply.ok() : Reply.error(1017, "wrong password");
    }

    private static boolean passwordMatches(Account account, String password) {
        return account.password != null && account.password.equals(password);
    }

    /** GoodsOrder -> a record with status 0; the answer is the order id. */
    private Reply createOrder(Req req) {
        Account account = store.account(req.param("userId"));
        JsonObject order = req.jsonObject();
        if (account == null) return Reply.error(1027, "no account");
        JsonObject product = goodsById(Store.string(order, "productId"));
        int type = order.has("orderType") ? order.get("orderType").getAsInt() : 0;
        int count = order.has("count") ? order.get("count").getAsInt() : 0;
        int payMethod = order.has("payMethod") ? order.get("payMethod").getAsInt() : -1;
        if (product == null || product.get("type").getAsInt() != type || count < product.get("limit").getAsInt()) {
            return Reply.error(1019, "goods invalid");
        }
        if (type != RECHARGE && type != SEND_RED_PACKET && type != FRIEND_SEAT) return Reply.error(1027, "not for sale");
        if (payMethod != PAY_WECHAT && payMethod != PAY_ALIPAY && payMethod != PAY_WALLET) return Reply.error(1027, "pay method");
        if (type == RECHARGE && payMethod == PAY_WALLET) return Reply.error(1027, "recharge from wallet");
        if (payMethod == PAY_WALLET && !passwordMatches(account, Store.string(order, "password"))) {
            return Reply.error(1017, "wrong password");
        }
        JsonElement extra = order.get("extra");
        if (type == SEND_RED_PACKET) {
            if (extra == null || !extra.isJsonObject()) return Reply.error(1023, "no red packet");
            JsonObject packet = extra.getAsJsonObject();
            int packets = packet.has("count") ? packet.get("count").getAsInt() : 0;
            int amount = packet.has("amount") ? packet.get("amount").getAsInt() : 0;
            if (packets < 1 || amount != count || amount < packets) return Reply.error(1023, "invalid red packet");
        }
        long now = store.now();
        JsonObject record = new JsonObject();
        record.addProperty("_id", store.newId());
        record.addProperty("user", account.phone);
        record.addProperty("type", type);
        record.addProperty("amount", count * product.get("price").getAsInt());
        record.addProperty("status", 0);
        record.add("progress", new JsonArray());
        record.addProperty("payMethod", payMethod);
        record.addProperty("mirror", product.toString());
        record.addProperty("name", product.get("name").getAsString());
        record.addProperty("receiver", Store.string(order, "receiver") == null ? account.phone : Store.string(order, "receiver"));
        record.addProperty("productId", product.get("_id").getAsString());
        record.addProperty("source", "app");
        record.addProperty("createdTime", now);
        record.addProperty("updatedTime", now);
        if (extra != null && !extra.isJsonNull()) record.addProperty("extra", extra.toString());
        record.addProperty("isFinal", false);
        record.addProperty("count", count);
        record.addProperty("thirdTradeNo", "");
        store.orders.put(record.get("_id").getAsString(), record);
        return Reply.ok(record.get("_id").getAsString());
    }

    private Reply order(Req req) {
        JsonObject record = store.orders.get(req.param("orderId"));
        return record == null ? Reply.error(1000, "no order") : Reply.ok(record);
    }

    private Reply records(Req req) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject record : store.orders.values()) {
            if (req.param("userId").equals(Store.string(record, "user"))) mine.add(record);
        }
        return Reply.ok(Store.page(mine, "createdTime", req.queryLong("timestamp", 0),
                (int) req.queryLong("mode", 0), (int) req.queryLong("limit", 0)));
    }

    /** PayModel {type, params}: SDK parameters for WeChat / Alipay, or the real debit of the wallet. */
    private Reply pay(Req req) {
        JsonObject record = store.orders.get(req.form("orderId"));
        if (record == null || record.get("status").getAsInt() != 0) return Reply.error(1027, "no open order");
        String orderId = record.get("_id").getAsString();
        int payMethod = record.get("payMethod").getAsInt();
        JsonObject payModel = new JsonObject();
        payModel.addProperty("type", payMethod);
        if (payMethod == PAY_WECHAT) {
            JsonObject params = new JsonObject();
            params.addProperty("appid", "stand-in");
            params.addProperty("partnerid", "stand-in");
            params.addProperty("timestamp", String.valueOf(store.now() / 1000));
            params.addProperty("prepayid", "wx" + orderId);
            params.addProperty("noncestr", store.newId());
            params.addProperty("package", "Sign=WXPay");
            params.addProperty("sign", Integer.toHexString(orderId.hashCode()));
            params.addProperty("orderId", orderId);
            payModel.addProperty("params", params.toString());
            record.getAsJsonArray("progress").add("prepay");
            return Reply.ok(payModel);
        }
        if (payMethod == PAY_ALIPAY) {
            payModel.addProperty("params", "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8"
                    + "&biz_content={\"out_trade_no\":\"" + orderId + "\",\"total_amount\":\""
                    + String.format("%.2f", record.get("amount").getAsInt() / 100.0) + "\"}"
                    + "&sign=" + Integer.toHexString(orderId.hashCode()));
            record.getAsJsonArray("progress").add("prepay");
            return Reply.ok(payModel);
        }
        Account account = store.account(record.get("user").getAsString());
        int amount = record.get("amount").getAsInt();
        if (account == null || account.amount < amount) return Reply.error(1021, "insufficient balance");
        account.amount -= amount;
        record.addProperty("status", 1);
        record.addProperty("isFinal", true);
        record.addProperty("updatedTime", store.now());
        record.getAsJsonArray("progress").add("paid");
        deliver(record, account);
        payModel.addProperty("params", "");
        return Reply.ok(payModel);
    }

    /** What a paid order buys: a red packet (its id is the order id) or friend seats. */
    private void deliver(JsonObject record, Account account) {
        int type = record.get("type").getAsInt();
        if (type == FRIEND_SEAT) {
            account.seats += record.get("count").getAsInt();
        } else if (type == SEND_RED_PACKET) {
            JsonObject extra = new JsonParser().parse(record.get("extra").getAsString()).getAsJsonObject();
            JsonObject packet = new JsonObject();
            packet.addProperty("id", record.get("_id").getAsString());
            packet.addProperty("title", Store.string(extra, "title") == null ? "恭喜发财，大吉大利" : Store.string(extra, "title"));
            packet.addProperty("sender", account.phone);
            packet.addProperty("receiver", Store.string(extra, "receiver") == null ? "" : Store.string(extra, "receiver"));
            packet.addProperty("type", extra.has("type") ? extra.get("type").getAsInt() : 0);
            packet.add("createdTime", record.get("updatedTime"));
            packet.addProperty("expiredTime", record.get("updatedTime").getAsLong() + RED_PACKET_LIFETIME);
            packet.add("count", extra.get("count"));
            packet.add("amount", record.get("count"));
            packet.add("received", new JsonArray());
            store.redPackets.put(packet.get("id").getAsString(), packet);
        }
    }

    /** Money leaves the balance for the bound Alipay account and is held (banedAmount) until paid out. */
    private Reply withdraw(Req req) {
        JsonObject body = req.jsonObject();
        Account account = store.account(Store.string(body, "user"));
        JsonObject product = goodsById(Store.string(body, "productId"));
        int count = body.has("count") ? body.get("count").getAsInt() : 0;
        if (account == null || account.alipay == null) return Reply.error(1022, "no alipay account");
        if (product == null || product.get("type").getAsInt() != WITHDRAW) return Reply.error(1019, "goods invalid");
        if (count < product.get("limit").getAsInt()) return Reply.error(1022, "below the least amount");
        if (!passwordMatches(account, Store.string(body, "password"))) return Reply.error(1017, "wrong password");
        if (account.amount < count) return Reply.error(1021, "insufficient balance");
        account.amount -= count;
        account.banedAmount += count;
        long now = store.now();
        JsonObject record = new JsonObject();
        record.addProperty("_id", store.newId());
        record.addProperty("user", account.phone);
        record.addProperty("type", WITHDRAW);
        record.addProperty("amount", count);
        record.addProperty("status", 0);
        JsonArray progress = new JsonArray();
        progress.add("applied");
        record.add("progress", progress);
        record.addProperty("payMethod", PAY_ALIPAY);
        record.addProperty("mirror", product.toString());
        record.addProperty("name", product.get("name").getAsString());
        record.addProperty("receiver", account.alipay.get("userId").getAsString());
        record.addProperty("productId", product.get("_id").getAsString());
        record.addProperty("source", "app");
        record.addProperty("createdTime", now);
        record.addProperty("updatedTime", now);
        record.addProperty("isFinal", false);
        record.addProperty("count", count);
        record.addProperty("thirdTradeNo", "");
        store.orders.put(record.get("_id").getAsString(), record);
        return Reply.ok();
    }

    private Reply receive(Req req) {
        JsonObject packet = store.redPackets.get(req.param("rpId"));
        String user = req.form("user");
        Account account = store.account(user);
        if (packet == null || account == null) return Reply.error(1024, "no red packet");
        JsonArray received = packet.getAsJsonArray("received");
        int left = packet.get("amount").getAsInt();
        for (JsonElement item : received) {
            if (user.equals(Store.string(item.getAsJsonObject(), "receiver"))) return Reply.error(1025, "already received");
            left -= item.getAsJsonObject().get("amount").getAsInt();
        }
        long now = store.now();
        if (now > packet.get("expiredTime").getAsLong()) return Reply.error(1028, "expired");
        int leftCount = packet.get("count").getAsInt() - received.size();
        if (leftCount <= 0 || left <= 0) return Reply.error(1029, "finished");
        String receiver = Store.string(packet, "receiver");
        int type = packet.get("type").getAsInt();
        if (type == 0 && !receiver.isEmpty() && !receiver.equals(user)) return Reply.error(1024, "not for this user");
        JsonObject circle = store.circles.get(receiver);
        if (circle != null && !CircleApi.isMember(circle, user)) return Reply.error(1024, "not in circle");

        int share;
        if (leftCount == 1) {
            share = left;
        } else if (type == 2) {
            int most = Math.max(1, Math.min(left - (leftCount - 1), 2 * left / leftCount));
            share = 1 + random.nextInt(most);
        } else {
            share = packet.get("amount").getAsInt() / packet.get("count").getAsInt();
        }
        account.amount += share;

        JsonObject entry = new JsonObject();
        entry.addProperty("receiver", user);
        entry.addProperty("createdTime", now);
        entry.addProperty("amount", share);
        entry.addProperty("redPacketId", packet.get("id").getAsString());
        received.add(entry);

        JsonObject product = goodsOfType(RECEIVE_RED_PACKET);
        JsonObject record = new JsonObject();
        record.addProperty("_id", store.newId());
        record.addProperty("user", user);
        record.addProperty("type", RECEIVE_RED_PACKET);
        record.addProperty("amount", share);
        record.addProperty("status", 1);
        record.add("progress", new JsonArray());
        record.addProperty("payMethod", PAY_WALLET);
        record.addProperty("mirror", product.toString());
        record.addProperty("name", product.get("name").getAsString());
        record.addProperty("receiver", user);
        record.addProperty("productId", product.get("_id").getAsString());
        record.addProperty("source", Store.string(packet, "sender"));
        record.addProperty("createdTime", now);
        record.addProperty("updatedTime", now);
        record.addProperty("extra", packet.get("id").getAsString());
        record.addProperty("isFinal", true);
        record.addProperty("count", share);
        record.addProperty("thirdTradeNo", "");
        store.orders.put(record.get("_id").getAsString(), record);

        JsonObject result = new JsonObject();
        result.addProperty("redPacketId", packet.get("id").getAsString());
        result.addProperty("createdTime", now);
        result.addProperty("amount", share);
        result.addProperty("receiverId", user);
        result.addProperty("messageId", "");
        return Reply.ok(result);
    }

    private Reply redPacket(Req req) {
        JsonObject packet = store.redPackets.get(req.param("rpId"));
        return packet == null ? Reply.error(1024, "no red packet") : Reply.ok(packet);
    }
}
