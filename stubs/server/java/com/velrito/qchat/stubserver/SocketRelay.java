/*
 * Replacement of the app's server for tests and the start: the WebSocket (wss, client certificate
 * required). "/send-message" stores the package for each receiver and answers the sender with a
 * CALLBACK (code 200); a connected receiver gets a push frame (type 0) and pulls with
 * "/get-message", which returns its stored packages once. A request id seen before is
 * acknowledged without being stored again.
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

final class SocketRelay extends WebSocketServer {

    static final int CALLBACK = 1;
    static final int PUSH = 0;

    private final Object lock;
    /** receiver phone -> packages ("content" objects as JSON text) not yet pulled */
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Set<String> seenRequests = new HashSet<>();
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SocketRelay(SSLContext context, Object lock) {
        super(new InetSocketAddress(QChatServer.HOST, 0));
        this.lock = lock;
        setReuseAddr(true);
        SSLParameters parameters = context.getDefaultSSLParameters();
        parameters.setNeedClientAuth(true);
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(context, parameters));
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** The app connects to wss://host:port?id={phone}&deviceId={uuid}&os=ANDROID. */
    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Map<String, List<String>> query = new HashMap<>();
        Http.parsePairs(URI.create(handshake.getResourceDescriptor()).getRawQuery(), query);
        List<String> id = query.get("id");
        if (id == null || !Store.isMobile(id.get(0))) {
            connection.close(1008, "id required");
            return;
        }
        users.put(connection, id.get(0));
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        users.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        // a broken connection is dropped in onClose; the client reconnects on its own
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        JsonObject request;
        try {
            request = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonObject header = request.has("request") && request.get("request").isJsonObject()
                ? request.getAsJsonObject("request") : new JsonObject();
        String id = Store.string(header, "id");
        String uri = Store.string(header, "uri");
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        if ("/send-message".equals(uri)) {
            sendMessage(connection, id, data);
        } else if ("/get-message".equals(uri)) {
            getMessage(connection, id);
        } else {
            connection.send(response(id, uri, CALLBACK, 404, "unknown uri", null));
        }
    }

    private void sendMessage(WebSocket connection, String requestId, JsonObject data) {
        JsonObject message = data.has("message") && data.get("message").isJsonObject()
                ? data.getAsJsonObject("message") : null;
        JsonObject prop = message != null && message.has("prop") && message.get("prop").isJsonObject()
                ? message.getAsJsonObject("prop") : null;
        JsonElement content = message == null ? null : message.get("content");
        if (requestId == null || prop == null || content == null || !content.isJsonObject()) {
            connection.send(response(requestId, "/send-message", CALLBACK, 400, "invalid message", null));
            return;
        }
        List<String> receivers = Store.strings(prop.get("receivers"));
        boolean fresh;
        synchronized (lock) {
            fresh = seenRequests.add(requestId);
            if (fresh) {
                for (String receiver : receivers) {
                    queues.computeIfAbsent(receiver, r -> new ArrayList<>()).add(content.toString());
                }
            }
        }
        connection.send(response(requestId, "/send-message", CALLBACK, 200, null, null));
        if (!fresh) return;
        for (Map.Entry<WebSocket, String> user : users.entrySet()) {
            if (receivers.contains(user.getValue()) && user.getKey().isOpen()) {
                user.getKey().send(response(UUID.randomUUID().toString(), "/push", PUSH, 200, null, null));
            }
        }
    }

    private void getMessage(WebSocket connection, String requestId) {
        String user = users.get(connection);
        JsonArray packages = new JsonArray();
        synchronized (lock) {
            List<String> queue = user == null ? null : queues.remove(user);
            if (queue != null) {
                for (String item : queue) packages.add(item);
            }
        }
        connection.send(response(requestId, "/get-message", CALLBACK, 200, null, packages));
    }

    /** {"response": {id, uri, type, code, error}, "data": [String...]} */
    static String response(String id, String uri, int type, int code, String error, JsonArray data) {
        JsonObject header = new JsonObject();
        header.addProperty("id", id);
        header.addProperty("uri", uri);
        header.addProperty("type", type);
        header.addProperty("code", code);
        if (error != null) header.addProperty("error", error);
        JsonObject response = new JsonObject();
        response.add("response", header);
        if (data != null) response.add("data", data);
        return response.toString();
    }

    /** Packages stored for a user and not pulled yet (for tests). */
    int pending(String phone) {
        synchronized (lock) {
            List<String> queue = queues.get(phone);
            return queue == null ? 0 : queue.size();
        }
    }
}
