/*
 * Replacement of the app's server for tests and the start: the socket address, the upload host,
 * uploads and downloads, share tokens, link descriptions, feedback, PIN mail (stored, not sent)
 * and the robot host (a reply computed from the text it was sent).
 */
package com.velrito.qchat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velrito.qchat.stubserver.Http.Reply;
import com.velrito.qchat.stubserver.Http.Req;

final class OtherApi {

    private final Store store;
    private final QChatServer server;

    OtherApi(Store store, QChatServer server) {
        this.store = store;
        this.server = server;
    }

    void routes(Http.Router router) {
        router.add("GET", "tcp-cluster/load-balancing", this::socketAddress);
        router.add("GET", "management/file-upload/load-balancer/get-upload", req -> Reply.ok(server.httpsBaseUrl()));
        router.add("POST", "filesystem/upload", this::upload);
        router.add("GET", "filesystem/{name}", this::download);
        router.add("POST", "qchat/in-app-share", this::share);
        router.add("POST", "common/feedback", this::feedback);
        router.add("POST", "common/mailer/send/pin", this::pinMail);
        router.addUnlocked("POST", "common/link-resolv", this::describeLink);
        router.addUnlocked("POST", "openapi/api/v2", this::robot);
    }

    private Reply socketAddress(Req req) {
        JsonObject uri = new JsonObject();
        uri.addProperty("domain", QChatServer.HOST);
        uri.addProperty("port", String.valueOf(server.wsPort()));
        return Reply.ok(uri);
    }

    /** Stores the multipart "file"; it is then served at {host}/filesystem/{id} (and {id}_1x). */
    private Reply upload(Req req) {
        if (req.file == null) return Reply.error(1000, "no file");
        String id = store.newId();
        store.files.put(id, req.file);
        store.fileNames.put(id, req.fileName == null ? id : req.fileName);
        JsonObject original = new JsonObject();
        original.addProperty("id", id);
        original.addProperty("downloadUrl", server.httpsBaseUrl() + "/filesystem/" + id);
        JsonObject result = new JsonObject();
        result.add("original", original);
        return Reply.ok(result);
    }

    /** The thumbnail name ({id}_1x) serves the stored file itself. */
    private Reply download(Req req) {
        String id = req.param("name").replaceFirst("_1x$", "");
        byte[] bytes = store.files.get(id);
        if (bytes == null) return Reply.notFound();
        String type = URLConnection.guessContentTypeFromName(store.fileNames.get(id));
        return Reply.bytes(bytes, type == null ? "application/octet-stream" : type);
    }

    /** type 0 voiceimg, 1 moment, 2 card; the app builds the share link from the token. */
    private Reply share(Req req) {
        if (req.form("targetId") == null || store.account(req.form("sender")) == null) return Reply.error(1000, "invalid share");
        String token = store.newId();
        JsonObject share = new JsonObject();
        share.addProperty("targetId", req.form("targetId"));
        share.addProperty("sender", req.form("sender"));
        share.addProperty("type", req.formInt("type", 0));
        store.shares.put(token, share);
        return Reply.ok(token);
    }

    private Reply feedback(Req req) {
        JsonObject feedback = new JsonObject();
        for (Map.Entry<String, List<String>> field : req.form.entrySet()) {
            if (field.getKey().equals("images[]")) {
                feedback.add("images", Store.array(field.getValue()));
            } else {
                feedback.addProperty(field.getKey(), field.getValue().get(0));
            }
        }
        if (Store.string(feedback, "content") == null || Store.string(feedback, "content").isEmpty()) {
            return Reply.error(1000, "no content");
        }
        feedback.addProperty("createdTime", store.now());
        store.feedback.add(feedback);
        return Reply.ok();
    }

    /** The mail is kept in the list a test can read; nothing is sent. */
    private Reply pinMail(Req req) {
        String address = req.form("address");
        if (address == null || !address.matches("[^@\\s]+@[^@\\s]+")) return Reply.error(1000, "invalid address");
        JsonObject mail = new JsonObject();
        mail.addProperty("pinCode", req.form("pinCode"));
        mail.addProperty("address", address);
        mail.addProperty("username", req.form("username"));
        mail.addProperty("createdTime", store.now());
        store.pinMails.add(mail);
        return Reply.ok();
    }

    /** DescribeURLModel: title, summary and icon read from the page; when it can't be read, the link itself. */
    private Reply describeLink(Req req) {
        String link = req.form("link") == null ? "" : req.form("link").trim();
        JsonObject model = new JsonObject();
        model.addProperty("link", link);
        model.addProperty("favicon", "");
        model.addProperty("title", link);
        model.addProperty("content", "");
        try {
            URL url = new URL(link.matches("(?i)^https?://.*") ? link : "http://" + link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(true);
            byte[] head;
            try (InputStream stream = connection.getInputStream()) {
                head = stream.readNBytes(256 * 1024);
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType();
            Matcher charset = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            String page = new String(head, charset.find() && Charset.isSupported(charset.group(1))
                    ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
            String title = first(page, "<title[^>]*>(.*?)</title>");
            String summary = first(page, "<meta[^>]+(?:name|property)=[\"'](?:og:)?description[\"'][^>]*content=[\"'](.*?)[\"']");
            String icon = first(page, "<link[^>]+rel=[\"'][^\"']*icon[^\"']*[\"'][^>]*href=[\"'](.*?)[\"']");
            if (title != null) model.addProperty("title", title);
            if (summary != null) model.addProperty("content", summary);
            model.addProperty("favicon", new URL(connection.getURL(), icon != null ? icon : "/favicon.ico").toString());
        } catch (Exception e) {
            // unreadable page: the model stays the link itself
        }
        return Reply.ok(model);
    }

    private static String first(String page, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        return matcher.find() ? matcher.group(1).replaceAll("\\s+", " ").trim() : null;
    }

    /** The robot host answers raw (no envelope): {results: [{groupType, resultType, values: {text}}]}. */
    private Reply robot(Req req) {
        String text = findText(req.json);
        JsonObject values = new JsonObject();
        values.addProperty("text", robotReply(text == null ? "" : text));
        JsonObject result = new JsonObject();
        result.addProperty("groupType", 1);
        result.addProperty("resultType", "text");
        result.add("values", values);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return Reply.raw(answer.toString());
    }

    /** The asked text: perception.inputText.text in the robot's format, else the first "text"/"msg"/"message" field. */
    private static String findText(JsonElement json) {
        if (json == null) return null;
        if (json.isJsonObject()) {
            for (String key : new String[]{"text", "msg", "message", "content"}) {
                JsonElement value = json.getAsJsonObject().get(key);
                if (value != null && value.isJsonPrimitive()) return value.getAsString();
            }
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                String found = findText(entry.getValue());
                if (found != null) return found;
            }
        }
        return null;
    }

    static String robotReply(String asked) {
        String text = asked.trim();
        if (text.isEmpty()) return "你想聊点什么？";
        Matcher sum = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*([+\\-*/×÷])\\s*(-?\\d+(?:\\.\\d+)?)\\s*[=＝]?\\s*[?？]?$").matcher(text);
        if (sum.matches()) {
            double a = Double.parseDouble(sum.group(1));
            double b = Double.parseDouble(sum.group(3));
            String op = sum.group(2);
            if ((op.equals("/") || op.equals("÷")) && b == 0) return "除数不能为0哦";
            double value = op.equals("+") ? a + b : op.equals("-") ? a - b
                    : op.equals("*") || op.equals("×") ? a * b : a / b;
            String shown = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
            return text.replaceAll("[=＝?？\\s]+$", "") + "=" + shown;
        }
        if (text.contains("几点") || text.contains("时间")) {
            return "现在是" + new SimpleDateFormat("HH:mm").format(new Date());
        }
        if (text.contains("几号") || text.contains("日期") || text.contains("星期")) {
            return "今天是" + new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(new Date());
        }
        if (text.contains("你好") || text.toLowerCase().matches(".*\\b(hi|hello)\\b.*")) {
            return "你好！我是小奇，有什么可以帮你？";
        }
        return "你说的是“" + text + "”，一共" + text.codePointCount(0, text.length()) + "个字。";
    }
}
