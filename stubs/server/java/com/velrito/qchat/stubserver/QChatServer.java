/*
 * Replacement of the app's server for tests and the start: the HTTP API (HTTPS) and the WebSocket
 * (wss, client certificate required) the app speaks, in memory, on free loopback ports.
 *
 *   QChatServer server = QChatServer.start();   // also applies the settings below
 *   server.httpsBaseUrl(); server.wsPort(); server.peer("13800000002").register("Bob").connect();
 *   server.close();
 *
 * Settings it applies (JVM system properties; on a phone none is set and the given addresses stay):
 *   qchat.server                      = https://127.0.0.1:{port}: every host the code names is sent
 *                                       here by the app's OkHttpFactory (the socket address comes
 *                                       from the replacement itself).
 *   javax.net.ssl.trustStore(+Password, Type) = a PKCS12 holding the replacement's certificate, so
 *                                       the platform trust the app's code asks for accepts it.
 * The replacement in turn trusts exactly the certificate in the app's asset client-cert.pfx.
 *
 * Keystores (stubs/server/resources, made once with keytool -J-Dkeystore.pkcs12.legacy, RSA 2048,
 * self-signed, valid 2000-2099): server.p12 (password qchat-stub) holds the server key for
 * CN=127.0.0.1, SAN ip:127.0.0.1,dns:localhost, and the client certificate as a trusted entry;
 * app-trust.p12 holds the server certificate; the asset client-cert.pfx (password
 * CLIENT_CERT_PASSWORD) holds the client key for CN=qchat-client.
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Store.Account;

public final class QChatServer implements AutoCloseable {

    public static final String HOST = "127.0.0.1";
    public static final String SERVER_PROPERTY = "qchat.server";
    /** The app's client certificate (asset) and its password literal in WSRequestProvider. */
    public static final String CLIENT_CERT = "src/main/assets/client-cert.pfx";
    public static final String CLIENT_CERT_PASSWORD = "CLIENT_CERT_PASSWORD";

    static final String STORE_PASSWORD = "qchat-stub";
    private static Path trustStore;

    private final Store store = new Store();
    private final HttpsServer http;
    private final SocketRelay socket;
    private final ExecutorService executor;

    private QChatServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = resource("server.p12")) {
            keys.load(stream, STORE_PASSWORD.toCharArray());
        }
        SSLContext context = tls(keys, STORE_PASSWORD, keys);

        Http.Router router = new Http.Router(store);
        new AccountApi(store).routes(router);
        new FriendApi(store).routes(router);
        new CircleApi(store).routes(router);
        new VoiceimgApi(store).routes(router);
        new WalletApi(store).routes(router);
        new OtherApi(store, this).routes(router);

        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "qchat-stub-http");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(context));
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            try {
                Reply reply;
                try {
                    reply = router.dispatch(new Http.Req(exchange));
                } catch (Exception e) {
                    reply = Reply.error(500, String.valueOf(e));
                }
                reply.send(exchange);
            } finally {
                exchange.close();
            }
        });
        socket = new SocketRelay(context, store);
    }

    /** Starts on free loopback ports and applies the settings (see the top of this file). */
    public static QChatServer start() {
        try {
            QChatServer server = new QChatServer();
            server.http.start();
            server.socket.startAndWait();
            server.applySettings();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    private void applySettings() throws IOException {
        synchronized (QChatServer.class) {
            if (trustStore == null) {
                trustStore = Files.createTempFile("qchat-stub-trust", ".p12");
                trustStore.toFile().deleteOnExit();
                try (InputStream stream = resource("app-trust.p12")) {
                    Files.copy(stream, trustStore, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.setProperty(SERVER_PROPERTY, httpsBaseUrl());
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * TLS from the first provider that has it, the same stack the app gets (under Robolectric that
     * is Conscrypt: once it is first, the JDK's own TLS classes may no longer initialise).
     */
    static SSLContext tls(KeyStore keys, String password, KeyStore trusted) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    static InputStream resource(String name) {
        InputStream stream = QChatServer.class.getResourceAsStream(name);
        if (stream == null) throw new IllegalStateException("missing resource " + name + " (stubs/server/resources)");
        return stream;
    }

    public String httpsBaseUrl() {
        return "https://" + HOST + ":" + http.getAddress().getPort();
    }

    public int httpsPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    public String wssUrl() {
        return "wss://" + HOST + ":" + wsPort();
    }

    @Override
    public void close() {
        if (httpsBaseUrl().equals(System.getProperty(SERVER_PROPERTY))) System.clearProperty(SERVER_PROPERTY);
        http.stop(0);
        executor.shutdownNow();
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- for tests: a second client, and what the replacement holds ----

    /** A second client with its own phone: register / login over HTTPS, then a wss socket. */
    public Peer peer(String phone) {
        return new Peer(this, phone);
    }

    /** Puts money (fen) in an account's wallet, as a paid recharge would. */
    public void credit(String phone, int fen) {
        synchronized (store) {
            Account account = store.account(phone);
            if (account == null) throw new IllegalArgumentException("no account " + phone);
            account.amount += fen;
        }
    }

    /** The wallet of an account as GET qchat/wallet/{phone} answers it. */
    public JsonObject wallet(String phone) {
        synchronized (store) {
            Account account = store.account(phone);
            return account == null ? null : account.walletJson().deepCopy();
        }
    }

    public List<JsonObject> pinMails() {
        synchronized (store) {
            return new ArrayList<>(store.pinMails);
        }
    }

    public List<JsonObject> feedback() {
        synchronized (store) {
            return new ArrayList<>(store.feedback);
        }
    }

    public List<JsonObject> smsRequests() {
        synchronized (store) {
            return new ArrayList<>(store.smsRequests);
        }
    }

    /** What a share token (qchat/in-app-share) stands for: targetId, sender, type. */
    public JsonObject share(String token) {
        synchronized (store) {
            JsonObject share = store.shares.get(token);
            return share == null ? null : share.deepCopy();
        }
    }

    /** The bytes of an uploaded file, by its downloadUrl; null if none. */
    public byte[] file(String url) {
        synchronized (store) {
            return store.files.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /** Packages stored for a phone and not pulled yet. */
    public int pendingPackages(String phone) {
        return socket.pending(phone);
    }
}
