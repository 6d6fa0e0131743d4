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

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/*
 * On Netty: Java-WebSocket's server (1.6.0) can leave a frame sent from its worker thread unwritten
 * until the next send, as its selector thread resets the connection to read-only after it emptied
 * the queue with no lock against that send (lost CALLBACKs and pushes in the job tests).
 */
final class SocketRelay {

    static final int CALLBACK = 1;
    static final int PUSH = 0;
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;

    private final Object lock;
    /** receiver phone -> packages ("content" objects as JSON text) not yet pulled */
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Set<String> seenRequests = new HashSet<>();
    private final Map<Channel, String> users = new ConcurrentHashMap<>();
    private final SSLContext context;
    private final EventLoopGroup loop = new MultiThreadIoEventLoopGroup(1,
            new DefaultThreadFactory("qchat-stub-wss", true), NioIoHandler.newFactory());
    private Channel server;

    SocketRelay(SSLContext context, Object lock) {
        this.context = context;
        this.lock = lock;
    }

    void startAndWait() throws InterruptedException {
        server = new ServerBootstrap().group(loop).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        SSLEngine engine = context.createSSLEngine();
                        engine.setUseClientMode(false);
                        engine.setNeedClientAuth(true);
                        channel.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_MESSAGE),
                                new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
                                        .websocketPath("/").checkStartsWith(true).maxFramePayloadLength(MAX_MESSAGE).build()),
                                new WebSocketFrameAggregator(MAX_MESSAGE), new Connection());
                    }
                }).bind(QChatServer.HOST, 0).sync().channel();
    }

    int getPort() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    void stop(int millis) throws InterruptedException {
        loop.shutdownGracefully(0, millis, TimeUnit.MILLISECONDS).sync();
    }

    private final class Connection extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        /** The app connects to wss://host:port?id={phone}&deviceId={uuid}&os=ANDROID. */
        @Override
        public void userEventTriggered(ChannelHandlerContext context, Object event) throws Exception {
            if (!(event instanceof WebSocketServerProtocolHandler.HandshakeComplete)) {
                super.userEventTriggered(context, event);
                return;
            }
            Map<String, List<String>> query = new HashMap<>();
            Http.parsePairs(URI.create(((WebSocketServerProtocolHandler.HandshakeComplete) event).requestUri()).getRawQuery(), query);
            List<String> id = query.get("id");
            if (id == null || !Store.isMobile(id.get(0))) {
                context.writeAndFlush(new CloseWebSocketFrame(1008, "id required")).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            users.put(context.channel(), id.get(0));
        }

        @Override
        public void channelInactive(ChannelHandlerContext context) throws Exception {
            users.remove(context.channel());
            super.channelInactive(context);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable error) {
            // a broken connection is dropped in channelInactive; the client reconnects on its own
            context.close();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame frame) {
            onMessage(context.channel(), frame.text());
        }
    }

    private static void send(Channel connection, String text) {
        connection.writeAndFlush(new TextWebSocketFrame(text));
    }

    private void onMessage(Channel connection, String text) {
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
            send(connection, response(id, uri, CALLBACK, 404, "unknown uri", null));
        }
    }

    private void sendMessage(Channel connection, String requestId, JsonObject data) {
        JsonObject message = data.has("message") && data.get("message").isJsonObject()
                ? data.getAsJsonObject("message") : null;
        JsonObject prop = message != null && message.has("prop") && message.get("prop").isJsonObject()
                ? message.getAsJsonObject("prop") : null;
        JsonElement content = message == null ? null : message.get("content");
        if (requestId == null || prop == null || content == null || !content.isJsonObject()) {
            send(connection, response(requestId, "/send-message", CALLBACK, 400, "invalid message", null));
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
        send(connection, response(requestId, "/send-message", CALLBACK, 200, null, null));
        if (!fresh) return;
        for (Map.Entry<Channel, String> user : users.entrySet()) {
            if (receivers.contains(user.getValue()) && user.getKey().isActive()) {
                send(user.getKey(), response(UUID.randomUUID().toString(), "/push", PUSH, 200, null, null));
            }
        }
    }

    private void getMessage(Channel connection, String requestId) {
        String user = users.get(connection);
        JsonArray packages = new JsonArray();
        synchronized (lock) {
            List<String> queue = user == null ? null : queues.remove(user);
            if (queue != null) {
                for (String item : queue) packages.add(item);
            }
        }
        send(connection, response(requestId, "/get-message", CALLBACK, 200, null, packages));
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
