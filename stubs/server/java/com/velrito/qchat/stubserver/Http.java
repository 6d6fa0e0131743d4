/*
 * Replacement of the app's server for tests and the start: the HTTP plumbing (one parsed request,
 * the reply envelope {status, message, data}, and the route table).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {

    private Http() {
    }

    /** One request: method, path parameters, query, form fields, JSON body or multipart file. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> query = new HashMap<>();
        final Map<String, List<String>> form = new HashMap<>();
        final byte[] body;
        final String contentType;
        JsonElement json;
        String fileName;
        byte[] file;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type.toLowerCase();
            body = readAll(exchange.getRequestBody());
            parsePairs(exchange.getRequestURI().getRawQuery(), query);
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parsePairs(text, form);
            } else if (contentType.startsWith("multipart/form-data")) {
                Multipart.parse(this, type);
            } else if (!text.trim().isEmpty()) {
                try {
                    json = new JsonParser().parse(text);
                } catch (RuntimeException e) {
                    json = null;
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        long queryLong(String name, long fallback) {
            try {
                return Long.parseLong(query(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        String form(String name) {
            List<String> values = form.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> formList(String name) {
            List<String> values = form.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        int formInt(String name, int fallback) {
            try {
                return Integer.parseInt(form(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        JsonObject jsonObject() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    /** What a handler answers: an envelope, a raw JSON text, or bytes. */
    static final class Reply {
        int status = 200;
        String message = "success";
        JsonElement data;
        String raw;
        byte[] bytes;
        String bytesType;
        int httpCode = 200;

        static Reply ok(JsonElement data) {
            Reply reply = new Reply();
            reply.data = data;
            return reply;
        }

        static Reply ok(String data) {
            return ok(data == null ? null : new JsonPrimitive(data));
        }

        static Reply ok() {
            return ok((JsonElement) null);
        }

        static Reply error(int status, String message) {
            Reply reply = new Reply();
            reply.status = status;
            reply.message = message;
            return reply;
        }

        static Reply raw(String json) {
            Reply reply = new Reply();
            reply.raw = json;
            return reply;
        }

        static Reply bytes(byte[] bytes, String type) {
            Reply reply = new Reply();
            reply.bytes = bytes;
            reply.bytesType = type;
            return reply;
        }

        static Reply notFound() {
            Reply reply = Reply.raw("{\"error\":\"not found\"}");
            reply.httpCode = 404;
            return reply;
        }

        void send(HttpExchange exchange) throws IOException {
            byte[] out;
            String type;
            if (bytes != null) {
                out = bytes;
                type = bytesType;
            } else {
                String text = raw;
                if (text == null) {
                    JsonObject envelope = new JsonObject();
                    envelope.addProperty("status", status);
                    envelope.addProperty("message", message);
                    if (data != null && !(data instanceof JsonNull)) {
                        envelope.add("data", data);
                    }
                    text = envelope.toString();
                }
                out = text.getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(httpCode, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
    }

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /**
     * Routes like "qchat/friends/{uid}/{fid}", matched segment by segment, first match wins. A
     * handler runs holding the state's lock, unless added with addUnlocked (it then must not touch
     * the state, e.g. while it reads a web page).
     */
    static final class Router {
        private final List<String[]> patterns = new ArrayList<>();
        private final List<String> methods = new ArrayList<>();
        private final List<Handler> handlers = new ArrayList<>();
        private final List<Boolean> locked = new ArrayList<>();
        private final Object lock;

        Router(Object lock) {
            this.lock = lock;
        }

        void add(String method, String pattern, Handler handler) {
            methods.add(method);
            patterns.add(pattern.split("/", -1));
            handlers.add(handler);
            locked.add(true);
        }

        void addUnlocked(String method, String pattern, Handler handler) {
            add(method, pattern, handler);
            locked.set(locked.size() - 1, false);
        }

        Reply dispatch(Req req) throws Exception {
            String[] segments = req.path.substring(1).split("/", -1);
            for (int i = 0; i < handlers.size(); i++) {
                if (!methods.get(i).equals(req.method)) continue;
                String[] pattern = patterns.get(i);
                if (pattern.length != segments.length) continue;
                Map<String, String> found = new HashMap<>();
                boolean match = true;
                for (int s = 0; s < pattern.length && match; s++) {
                    String value = URLDecoder.decode(segments[s], "UTF-8");
                    if (pattern[s].startsWith("{")) {
                        found.put(pattern[s].substring(1, pattern[s].length() - 1), value);
                        match = !value.isEmpty();
                    } else {
                        match = pattern[s].equals(value);
                    }
                }
                if (match) {
                    req.params.putAll(found);
                    if (!locked.get(i)) return handlers.get(i).handle(req);
                    synchronized (lock) {
                        return handlers.get(i).handle(req);
                    }
                }
            }
            return Reply.notFound();
        }
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parsePairs(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                key = URLDecoder.decode(key, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** multipart/form-data: keeps the first part that carries a filename (FileUploader's "file"). */
    static final class Multipart {
        private Multipart() {
        }

        static void parse(Req req, String contentType) {
            int at = contentType.indexOf("boundary=");
            if (at < 0) return;
            String boundary = contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = req.body;
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headerStart = start + delimiter.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, delimiter, headerStart);
                if (headerEnd < 0 || next < 0) return;
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2;
                int name = headers.indexOf("filename=\"");
                if (name >= 0 && req.file == null) {
                    req.fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                    req.file = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
                }
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
