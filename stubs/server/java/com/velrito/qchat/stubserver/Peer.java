/*
 * Replacement of the app's server for tests and the start: a second client (a peer) that speaks
 * to the replacement the way the app does: HTTPS calls, and a wss socket with the app's client
 * certificate that sends packages and pulls what it is pushed.
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class Peer implements AutoCloseable {

    public final String phone;
    public final String deviceId = UUID.randomUUID().toString();
    private final QChatServer server;
    private final SSLContext tls;
    private final List<JsonObject> received = new ArrayList<>();
    private final Set<JsonObject> taken = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, CompletableFuture<JsonObject>> waiting = new ConcurrentHashMap<>();
    private WebSocketClient socket;
    private String name = "";

    Peer(QChatServer server, String phone) {
        this.server = server;
        this.phone = phone;
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream stream = QChatServer.resource("app-trust.p12")) {
                trust.load(stream, QChatServer.STORE_PASSWORD.toCharArray());
            }
            KeyStore client = KeyStore.getInstance("PKCS12");
            try (InputStream stream = new FileInputStream(QChatServer.CLIENT_CERT)) {
                client.load(stream, QChatServer.CLIENT_CERT_PASSWORD.toCharArray());
            }
            tls = QChatServer.tls(client, QChatServer.CLIENT_CERT_PASSWORD, trust);
        } catch (Exception e) {
            throw new IllegalStateException("peer TLS setup failed", e);
        }
    }

    // ---- HTTPS ----

    /** One API call; form is "k=v" pairs (values are encoded here), json a body; answers the envelope. */
    public JsonObject call(String method, String path, JsonElement json, String... form) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(server.httpsBaseUrl() + "/" + path).openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setRequestMethod(method);
            byte[] body = null;
            if (json != null) {
                body = json.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            } else if (form.length > 0) {
                StringBuilder text = new StringBuilder();
                for (String pair : form) {
                    int eq = pair.indexOf('=');
                    if (text.length() > 0) text.append('&');
                    text.append(URLEncoder.encode(pair.substring(0, eq), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
                }
                body = text.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new JsonParser().parse(new String(Http.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }

    /** Uploads bytes as FileUploader does; answers the downloadUrl. */
    public String upload(String fileName, byte[] bytes) {
        try {
            String boundary = UUID.randomUUID().toString();
            HttpsURLConnection connection = (HttpsURLConnection) new URL(server.httpsBaseUrl()
                    + "/filesystem/upload?isThumb=1&isOriginal=1").openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                JsonObject reply = new JsonParser().parse(new String(Http.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                return reply.getAsJsonObject("data").getAsJsonObject("original").get("downloadUrl").getAsString();
            }
        } catch (IOException e) {
            throw new IllegalStateException("upload failed", e);
        }
    }

    /** Registers with an uploaded one-colour avatar, as the app's registration does. */
    public Peer register(String name) {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, 0x3F7FBF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("profilePictureId", upload("avatar.png", png.toByteArray()));
            body.add("master", null);
            body.add("deviceInfo", deviceInfo());
            expectOk(call("POST", "qchat/account-profile/" + phone, body));
            this.name = name;
            return this;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in as the app does; answers the login data (account, friends, circles, wallet...). */
    public JsonObject login() {
        JsonObject body = new JsonObject();
        for (String key : new String[]{"getFriends", "getCircle", "getBackupTransaction", "getCrossAccount",
                "getMyItemList", "getCount", "getDetail", "getWallet"}) {
            body.addProperty(key, 1);
        }
        body.add("deviceInfo", deviceInfo());
        return expectOk(call("POST", "qchat/login/" + phone, body)).getAsJsonObject("data");
    }

    private JsonObject deviceInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceId", deviceId);
        info.addProperty("rom", "android");
        return info;
    }

    static JsonObject expectOk(JsonObject envelope) {
        if (envelope.get("status").getAsInt() != 200) throw new IllegalStateException("server answered " + envelope);
        return envelope;
    }

    // ---- WebSocket ----

    /** Opens the socket as the app does and pulls what is stored for this peer. */
    public Peer connect() {
        try {
            socket = new WebSocketClient(new URI(server.wssUrl() + "?id=" + phone + "&deviceId=" + deviceId + "&os=ANDROID")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String text) {
                    handle(text);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception error) {
                }
            };
            socket.setSocketFactory(tls.getSocketFactory());
            if (!socket.connectBlocking(10, TimeUnit.SECONDS)) throw new IllegalStateException("wss connect failed");
            pull();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException("wss connect failed", e);
        }
    }

    private void handle(String text) {
        JsonObject frame = new JsonParser().parse(text).getAsJsonObject();
        JsonObject header = frame.getAsJsonObject("response");
        int type = header.get("type").getAsInt();
        if (type == SocketRelay.PUSH) {
            pull();
            return;
        }
        if ("/get-message".equals(Store.string(header, "uri")) && frame.has("data")) {
            synchronized (received) {
                for (JsonElement item : frame.getAsJsonArray("data")) {
                    received.add(new JsonParser().parse(item.getAsString()).getAsJsonObject());
                }
                received.notifyAll();
            }
        }
        CompletableFuture<JsonObject> done = waiting.remove(Store.string(header, "id"));
        if (done != null) done.complete(frame);
    }

    private void pull() {
        JsonObject data = new JsonObject();
        data.addProperty("receiver", phone);
        request("/get-message", UUID.randomUUID().toString(), data);
    }

    private CompletableFuture<JsonObject> request(String uri, String id, JsonObject data) {
        JsonObject header = new JsonObject();
        header.addProperty("uri", uri);
        header.addProperty("id", id);
        JsonObject request = new JsonObject();
        request.add("request", header);
        request.add("data", data);
        CompletableFuture<JsonObject> done = new CompletableFuture<>();
        waiting.put(id, done);
        socket.send(request.toString());
        return done;
    }

    /** Sends one package (WSBodyContent) to receivers; answers the CALLBACK header. */
    public JsonObject send(int intent, JsonElement pkg, String propId, int chatType, int pushType, List<String> receivers) {
        JsonObject prop = new JsonObject();
        prop.addProperty("id", propId);
        prop.addProperty("type", 0);
        prop.addProperty("sender", phone);
        prop.add("receivers", Store.array(receivers));
        JsonObject content = new JsonObject();
        content.addProperty("intent", intent);
        content.add("package", pkg);
        content.addProperty("chatType", chatType);
        content.addProperty("pushType", pushType);
        if (pushType == 1) content.addProperty("pushTitle", name);
        content.addProperty("pushDevice", "android");
        JsonObject body = new JsonObject();
        body.add("prop", prop);
        body.add("content", content);
        JsonObject data = new JsonObject();
        data.add("message", body);
        try {
            return request("/send-message", UUID.randomUUID().toString(), data).get(10, TimeUnit.SECONDS)
                    .getAsJsonObject("response");
        } catch (Exception e) {
            throw new IllegalStateException("no CALLBACK for /send-message", e);
        }
    }

    /** A 1:1 text message (MessageModel, intent 0); answers its id. */
    public String sendText(String to, String text) {
        JsonObject message = new JsonObject();
        String id = UUID.randomUUID().toString();
        message.addProperty("id", id);
        message.addProperty("version", "1");
        message.addProperty("sessionId", phone);
        message.addProperty("sender", phone);
        message.addProperty("anonymous", false);
        message.addProperty("sendTime", System.currentTimeMillis());
        message.addProperty("type", 0);
        message.addProperty("destroy", 0);
        message.addProperty("urgent", false);
        message.addProperty("sessionType", 0);
        message.addProperty("content", text);
        expectCode(send(0, message, id, 0, 1, List.of(to)));
        return id;
    }

    /** Invites to be friends (HTTP) and sends the invite notice (intent 1); answers the invite. */
    public JsonObject invite(String to, String content) {
        JsonObject created = expectOk(call("POST", "qchat/invite", null,
                "originator=" + phone, "accepter=" + to, "content=" + content)).getAsJsonObject("data");
        JsonObject invite = new JsonObject();
        invite.add("_id", created.get("_id"));
        invite.addProperty("kind", 0);
        invite.addProperty("originator", phone);
        invite.addProperty("accepter", to);
        invite.addProperty("content", content);
        invite.add("createdTime", created.get("createdTime"));
        invite.addProperty("status", 0);
        expectCode(send(1, invite, invite.get("_id").getAsString(), 0, 0, List.of(to)));
        return invite;
    }

    /** Answers an invite (HTTP); an accepted invite (friend or circle) is reported back (intent 2). */
    public void answerInvite(JsonObject invite, boolean accept) {
        expectOk(call("POST", "qchat/invite/resolve", null,
                "inviteId=" + invite.get("_id").getAsString(), "method=" + (accept ? 1 : 0)));
        if (accept) {
            JsonObject answered = invite.deepCopy();
            answered.addProperty("status", 2);
            expectCode(send(2, answered, invite.get("_id").getAsString(), 0, 0,
                    List.of(invite.get("originator").getAsString())));
        }
    }

    private static void expectCode(JsonObject callback) {
        if (callback.get("code").getAsInt() != 200) throw new IllegalStateException("socket answered " + callback);
    }

    /** Every package pulled so far ("content" objects: intent, package, chatType, ...). */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for the first pulled package of an intent not taken before; null after the timeout. */
    public JsonObject await(int intent, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (JsonObject item : received) {
                    if (item.get("intent").getAsInt() == intent && taken.add(item)) return item;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    @Override
    public void close() {
        if (socket != null) socket.close();
    }
}
