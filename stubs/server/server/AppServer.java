/*
 * Stand-in for the app's backend server, which can't be had: a small working replacement that
 * serves only the URLs the app calls, keeps what it is sent in memory and answers from it. Its
 * starting state comes from a data file (stubs/server/data.json unless another is given). Its
 * MQTT broker (moquette) pushes what is sent to a group or a user to their topics user/<id>, and
 * records the read receipts published on sys/readed.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    private final HttpServer http;
    private final JsonObject state;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextId = 1000;
    private final int mqttPort;
    private Server broker;
    private final java.util.Set<String> subscribed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private AppServer(int port, int mqttPort, File data) throws IOException {
        state = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        if (mqttPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                mqttPort = socket.getLocalPort();
            }
        }
        this.mqttPort = mqttPort;
        startBroker();
    }

    /** Starts the MQTT broker, again after {@link #stopBroker()}. */
    public void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "server";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                if ("sys/readed".equals(msg.getTopicName())) {
                    readed(JsonParser.parseString(new String(ByteBufUtil.getBytes(msg.getPayload()), StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.add(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    public void stopBroker() {
        broker.stopServer();
        subscribed.clear();
    }

    /** Whether a client subscribed to the topic since the broker started. */
    public boolean isSubscribed(String topic) {
        return subscribed.contains(topic);
    }

    public String getMqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    /** Pushes a JSON payload to an MQTT topic. */
    public void publish(String topic, JsonObject payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(payload.toString(), StandardCharsets.UTF_8)).build(), "server");
    }

    /** Pushes an item, in an envelope {"content": [item]}, to the topic of a user. */
    private void push(String userId, JsonObject item) {
        JsonObject envelope = new JsonObject();
        JsonArray content = new JsonArray();
        content.add(item);
        envelope.add("content", content);
        publish("user/" + userId, envelope);
    }

    /** Pushes an item to each member of the group, but not to its sender. */
    private void pushToGroup(String groupNo, JsonObject item) {
        JsonObject group = state.getAsJsonObject("groups").getAsJsonObject(groupNo);
        String from = item.has("fromUserId") ? item.get("fromUserId").getAsString() : null;
        for (JsonElement member : group == null ? new JsonArray() : group.getAsJsonArray("members")) {
            if (!member.getAsString().equals(from)) {
                push(member.getAsString(), item);
            }
        }
    }

    /** A read receipt: its sender has read each of the messages in msgIds. */
    private synchronized void readed(JsonObject receipt) {
        JsonObject reader = new JsonObject();
        reader.add("id", receipt.get("userId"));
        JsonObject user = state.getAsJsonObject("users").getAsJsonObject(receipt.get("userId").getAsString());
        if (user != null) {
            reader.add("name", user.get("name"));
        }
        for (String msgId : receipt.get("msgIds").getAsString().split(",")) {
            JsonObject readers = state.getAsJsonObject("readers");
            if (!readers.has(msgId)) {
                readers.add(msgId, new JsonArray());
            }
            readers.getAsJsonArray(msgId).add(reader);
        }
    }

    /** Starts on the given port (0: any free one) with the state in the data file. */
    public static AppServer start(int port, int mqttPort, File data) throws IOException {
        return new AppServer(port, mqttPort, data);
    }

    public static AppServer start() throws IOException {
        return start(0, 0, new File("stubs/server/data.json"));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        JsonObject body = null;
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8);
            if (text.startsWith("{")) {
                body = JsonParser.parseString(text).getAsJsonObject();
            }
        }
        byte[] bytes;
        JsonObject answer = null;
        Matcher file = match("/rest/file/(\\d+)", path);
        if (path.equals("/rest/message/report")) {
            bytes = report(param(query, "mid")).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (file.matches() && files.containsKey(file.group(1))) {
            bytes = files.get(file.group(1));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            answer = path.equals("/rest/file/upload.json") ? upload(param(query, "name"), raw) : route(path, query, body);
            bytes = (answer == null ? "{\"code\":0,\"msg\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(answer == null && !file.matches() && !path.equals("/rest/message/report") ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, String query, JsonObject body) {
        Matcher m;
        if ((m = match("/rest/category/query/child/([^/]+)\\.json", path)).matches()
                || (m = match("/rest/portal/category/second/all/([^/]+)\\.json", path)).matches()) {
            return categories("parentId", m.group(1));
        }
        if ((m = match("/rest/category/query/([^/]+)\\.json", path)).matches()) {
            String groupId = param(query, "groupId");
            return groupId == null ? categories("parentId", null) : categories("groupId", groupId);
        }
        if ((m = match("/rest/subject/query/unit/([^/]+)\\.json", path)).matches()) {
            return categories("bindType", m.group(1));
        }
        if (path.equals("/rest/category/add.json") && body != null) {
            JsonArray added = body.getAsJsonArray("categories");
            for (JsonElement c : added) {
                if (!c.getAsJsonObject().has("id")) {
                    c.getAsJsonObject().addProperty("id", String.valueOf(nextId++));
                }
                state.getAsJsonArray("categories").add(c);
            }
            return result("categories", added);
        }
        if (path.equals("/rest/im/chat.json") && body != null) {
            return chat(body);
        }
        if (path.equals("/rest/message/send.json") && body != null) {
            body.addProperty("receiptType", "1");
            body.addProperty("notifyFlag", "1");
            body.add("groupNo", body.get("channel"));
            JsonArray stored = store("messages", body);
            pushToGroup(body.get("channel").getAsString(), body);
            return result("messageList", stored);
        }
        if (path.equals("/rest/subscriber/search.json")) {
            JsonArray found = new JsonArray();
            for (JsonElement subscriber : state.getAsJsonArray("subscribers")) {
                if (text(subscriber.getAsJsonObject(), "name").contains(param(query, "keyword"))) {
                    found.add(subscriber);
                }
            }
            return result("members", found);
        }
        if (path.equals("/rest/user/register.json") && body != null) {
            return register(text(body, "mobile"));
        }
        if (path.equals("/rest/group/create.json") && body != null) {
            String number = String.valueOf(nextId++);
            JsonObject group = new JsonObject();
            group.add("name", body.get("name"));
            group.add("type", body.get("type"));
            group.add("members", new JsonArray());
            group.getAsJsonArray("members").add(body.get("userId"));
            state.getAsJsonObject("groups").add(number, group);
            return foundGroup(number);
        }
        if ((m = match("/rest/group/search/([^/]+)\\.json", path)).matches()) {
            return foundGroup(m.group(1));
        }
        if (path.equals("/rest/group/join.json")) {
            JsonObject group = state.getAsJsonObject("groups").getAsJsonObject(param(query, "groupNumber"));
            if (group == null) {
                return null;
            }
            group.getAsJsonArray("members").add(param(query, "userId"));
            return foundGroup(param(query, "groupNumber"));
        }
        if (path.equals("/rest/message/search.json") && body != null) {
            return search(body, Integer.parseInt(param(query, "pageSize")));
        }
        if (path.equals("/rest/message/summary.json")) {
            JsonObject report = new JsonObject();
            report.addProperty("groupNo", param(query, "groupNo"));
            report.addProperty("categoryId", param(query, "categoryId"));
            JsonObject o = result("report", store("reports", report));
            o.add("messageId", report.get("id"));
            return o;
        }
        if (path.equals("/rest/message/receipt.json") && body != null) {
            return result("receipts", store("receipts", body));
        }
        if (path.equals("/rest/reply/send.json") && body != null) {
            return result("replies", store("replies", body));
        }
        if ((m = match("/rest/group/(members|family|school)/([^/]+)\\.json", path)).matches()) {
            return groupMembers(m.group(1), m.group(2));
        }
        if (path.equals("/rest/group/members.json")) {
            JsonArray found = new JsonArray();
            for (String groupNo : param(query, "groups").split(",")) {
                addMembers(found, groupNo, null);
            }
            return result("members", found);
        }
        if ((m = match("/rest/group/info/([^/]+)\\.json", path)).matches()) {
            return groupInfo(m.group(1));
        }
        if ((m = match("/rest/readed/query/([^/]+)\\.json", path)).matches()) {
            return members("readers", m.group(1), "readMembers");
        }
        if ((m = match("/rest/person/query/([^/]+)/([^/]+)\\.json", path)).matches()) {
            return members("persons", m.group(2), "readMembers");
        }
        if ((m = match("/rest/questionnaire/joined/([^/]+)\\.json", path)).matches()) {
            return members("joined", m.group(1), "joinedMembers");
        }
        return null;
    }

    /** Stores an uploaded file under a new id, its remote uri. */
    private JsonObject upload(String name, byte[] data) {
        String id = String.valueOf(nextId++);
        files.put(id, data);
        JsonObject result = new JsonObject();
        result.addProperty("remoteUri", id);
        result.addProperty("remark", name);
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.add("result", result);
        return o;
    }

    /** Keeps a sent item in the named list with a new id, its sender and time; answers it in a list. */
    private JsonArray store(String list, JsonObject item) {
        item.addProperty("id", nextId++);
        if (!item.has("fromUserId") && item.has("userId")) {
            item.add("fromUserId", item.get("userId"));
        }
        item.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        item.addProperty("status", "1");
        if (!state.has(list)) {
            state.add(list, new JsonArray());
        }
        state.getAsJsonArray(list).add(item);
        JsonArray answer = new JsonArray();
        answer.add(item);
        return answer;
    }

    /** A chat with a known id is recalled: removed, and answered with status "d". Else it is stored. */
    private JsonObject chat(JsonObject body) {
        if (!body.has("id")) {
            JsonArray stored = store("chats", body);
            JsonObject copy = body.deepCopy();
            copy.add("type", body.has("chatType") ? body.get("chatType") : body.get("msgType"));
            copy.add("chatType", copy.get("type"));
            if (body.has("receiverId")) {
                push(body.get("receiverId").getAsString(), copy);
            } else {
                pushToGroup(body.get("channel").getAsString(), copy);
            }
            return result("messageList", stored);
        }
        JsonArray chats = state.has("chats") ? state.getAsJsonArray("chats") : new JsonArray();
        for (int i = 0; i < chats.size(); i++) {
            JsonObject c = chats.get(i).getAsJsonObject();
            if (c.get("id").getAsString().equals(body.get("id").getAsString())) {
                chats.remove(i);
                c.addProperty("status", "d");
                JsonArray answer = new JsonArray();
                answer.add(c);
                return result("messageList", answer);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        return o;
    }

    /** What the server holds under the given name (for tests). */
    public synchronized JsonElement get(String name) {
        return state.get(name);
    }

    /** The bytes of an uploaded file, or null. */
    public synchronized byte[] file(String remoteUri) {
        return files.get(remoteUri);
    }

    private static Matcher match(String regex, String path) {
        return Pattern.compile(regex).matcher(path);
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static JsonObject result(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add(name, value);
        return o;
    }

    /** The categories whose field equals value (a missing field counts as null). */
    private JsonObject categories(String field, String value) {
        JsonArray found = new JsonArray();
        for (JsonElement c : state.getAsJsonArray("categories")) {
            JsonElement v = c.getAsJsonObject().get(field);
            if (value == null ? v == null : v != null && value.equals(v.getAsString())) {
                found.add(c);
            }
        }
        return result("categories", found);
    }

    /** The member list kept under id in the named map; code 0 when the id is unknown. */
    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** The group's messages that match the search (keyword, tagging, type, category, file), a page from offset. */
    private JsonObject search(JsonObject request, int pageSize) {
        String type = text(request, "searchType");
        String keyword = text(request, "keyword");
        String category = text(request, "categoryId");
        JsonArray found = new JsonArray();
        for (JsonElement e : state.has("messages") ? state.getAsJsonArray("messages") : new JsonArray()) {
            JsonObject m = e.getAsJsonObject();
            String content = text(m, "content") == null ? "" : text(m, "content");
            boolean matches;
            if ("tagging".equals(type)) {
                matches = content.contains("#" + keyword + "#");
            } else if ("type".equals(type) || "category".equals(type)) {
                matches = category != null && category.equals(text(m, "categoryId"))
                        && (keyword == null || content.contains(keyword));
            } else if ("file".equals(type)) {
                matches = m.has("attachments") && m.getAsJsonArray("attachments").toString().contains("\"fileType\":\"file\"");
            } else {
                matches = keyword == null || content.contains(keyword);
            }
            if (matches && text(request, "groupNo").equals(text(m, "groupNo"))) {
                found.add(m);
            }
        }
        int offset = request.has("offset") ? request.get("offset").getAsInt() : 0;
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && page.size() < pageSize; i++) {
            page.add(found.get(i));
        }
        return result("messageList", page);
    }

    /** A summary report: the titles and contents of the group's messages of its category, as a page. */
    private String report(String id) {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        for (JsonElement r : state.has("reports") ? state.getAsJsonArray("reports") : new JsonArray()) {
            JsonObject report = r.getAsJsonObject();
            if (report.get("id").getAsString().equals(id)) {
                JsonObject request = new JsonObject();
                request.add("groupNo", report.get("groupNo"));
                request.addProperty("searchType", "type");
                request.add("categoryId", report.get("categoryId"));
                for (JsonElement m : search(request, Integer.MAX_VALUE).getAsJsonArray("messageList")) {
                    html.append("<li>").append(text(m.getAsJsonObject(), "content")).append("</li>");
                }
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** Signs a mobile number in: a new one becomes a user; a malformed one is refused with its reason. */
    private JsonObject register(String mobile) {
        JsonObject o = new JsonObject();
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            o.addProperty("code", 0);
            o.addProperty("msg", "手机号格式不正确");
            return o;
        }
        JsonObject users = state.getAsJsonObject("users");
        String userId = null;
        for (Map.Entry<String, JsonElement> e : users.entrySet()) {
            if (mobile.equals(text(e.getValue().getAsJsonObject(), "mobile"))) {
                userId = e.getKey();
            }
        }
        if (userId == null) {
            userId = String.valueOf(nextId++);
            JsonObject user = new JsonObject();
            user.addProperty("name", mobile);
            user.addProperty("type", "2");
            user.addProperty("mobile", mobile);
            users.add(userId, user);
        }
        o.addProperty("code", 1);
        o.addProperty("userId", userId);
        return o;
    }

    /** A group found by its number, with its notice as text parts; code 0 when there is none. */
    private JsonObject foundGroup(String number) {
        JsonObject g = state.getAsJsonObject("groups").getAsJsonObject(number);
        JsonObject o = new JsonObject();
        if (g == null) {
            o.addProperty("code", 0);
            o.addProperty("msg", "没有这个群组");
            return o;
        }
        JsonObject found = new JsonObject();
        found.addProperty("groupId", number);
        found.addProperty("groupNumber", number);
        found.add("name", g.get("name"));
        found.add("type", g.get("type"));
        JsonArray groups = new JsonArray();
        groups.add(found);
        o = result("groups", groups);
        JsonArray notice = new JsonArray();
        if (g.has("notice")) {
            JsonObject part = new JsonObject();
            part.addProperty("id", number);
            part.add("name", g.get("notice"));
            notice.add(part);
        }
        o.add("textParts", notice);
        return o;
    }

    /** A group as the app sees it: id, number, name, type. */
    private JsonObject group(String groupNo) {
        JsonObject g = state.getAsJsonObject("groups").getAsJsonObject(groupNo);
        JsonObject o = new JsonObject();
        o.addProperty("id", groupNo);
        o.addProperty("number", groupNo);
        o.add("name", g.get("name"));
        o.add("type", g.get("type"));
        return o;
    }

    /** The group and its class groups (those whose parent it is). */
    private JsonObject groupInfo(String groupNo) {
        if (!state.getAsJsonObject("groups").has(groupNo)) {
            return null;
        }
        JsonArray children = new JsonArray();
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("groups").entrySet()) {
            JsonElement parent = e.getValue().getAsJsonObject().get("parent");
            if (parent != null && parent.getAsString().equals(groupNo)) {
                children.add(group(e.getKey()));
            }
        }
        JsonObject o = result("children", children);
        o.add("group", group(groupNo));
        return o;
    }

    /** Adds the group's members (of one user type, or all when type is null) that are not in the list yet. */
    private void addMembers(JsonArray list, String groupNo, String type) {
        JsonObject group = state.getAsJsonObject("groups").getAsJsonObject(groupNo);
        for (JsonElement id : group == null ? new JsonArray() : group.getAsJsonArray("members")) {
            JsonObject user = state.getAsJsonObject("users").getAsJsonObject(id.getAsString());
            boolean listed = false;
            for (JsonElement member : list) {
                listed |= member.getAsJsonObject().get("id").equals(id);
            }
            if (!listed && (type == null || type.equals(user.get("type").getAsString()))) {
                JsonObject member = user.deepCopy();
                member.addProperty("id", id.getAsString());
                list.add(member);
            }
        }
    }

    /** A group's members; its family members (parents, type 5); or the members of every group the server holds. */
    private JsonObject groupMembers(String kind, String groupNo) {
        if (!state.getAsJsonObject("groups").has(groupNo)) {
            return null;
        }
        JsonArray found = new JsonArray();
        if (kind.equals("school")) {
            for (String g : state.getAsJsonObject("groups").keySet()) {
                addMembers(found, g, null);
            }
        } else {
            addMembers(found, groupNo, kind.equals("family") ? "5" : null);
        }
        return result("members", found);
    }

    private JsonObject members(String map, String id, String name) {
        JsonArray list = state.getAsJsonObject(map).getAsJsonArray(id);
        if (list == null) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.addProperty("msg", "unknown " + id);
            return o;
        }
        return result(name, list);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 1883, new File("stubs/server/data.json"));
        System.out.println("server " + server.getUrl() + " " + server.getMqttUrl());
    }
}
