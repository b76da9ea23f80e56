/*
 * Replacement for the app's back end (not reachable here): a small working HTTP server, in the
 * app's process, for the Cloud Functions endpoints (Constant.SeshCloud_URL) and the legacy FCM
 * send endpoint (Constant.FCM_BASE_URL). Each endpoint does its work on the Firebase Realtime
 * Database replacement, and pushes go out through the messaging stand-in (PushDelivery). It also
 * keeps each group's online status from its members, as the back end does.
 */
package backend;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.PushDelivery;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The server: JDK com.sun.net.httpserver on the loopback address and a free port. Requests are
 * handled one at a time on the server's thread, which reads the database at once
 * (DatabaseReference.getSnapshotNow) and never waits on the main looper.
 *
 * Base URLs (each also set as a system property, read where Constant defines the constant):
 * &lt;root&gt;cloud/ (sesh.cloud_url), &lt;root&gt;fcm/ (sesh.fcm_base_url), &lt;root&gt;api/
 * (sesh.base_url; nothing there is served, so its calls get 404).
 */
public final class ReplacementServer {
    private static final String TAG = "ReplacementServer";
    /** Where getAtomicId keeps its counter; the code names no path, so this one was chosen. */
    private static final String ATOMIC_ID_PATH = "atomicid";
    /** PokedPojo's countdown, the same for every poke. */
    private static final int POKE_COUNT_DOWN_SECONDS = 30;
    /** What MyFirebaseMessagingService reads in fullRingerTo when nobody gets the full-screen ringer. */
    private static final String NO_RINGER = "no data";

    private static final Gson GSON = new Gson();
    private static String baseUrl;
    private static HttpServer server;
    private static ScheduledExecutorService timer;
    private static ValueEventListener groupStatusWatcher;

    private ReplacementServer() {
    }

    /**
     * Starts the server once per class loader (a Robolectric sandbox has its own) and points the
     * settings at it: sesh.cloud_url, sesh.fcm_base_url and sesh.base_url. Call it before anything
     * loads Constant. Later calls only set the properties again.
     *
     * @return the root URL, e.g. http://127.0.0.1:PORT/
     */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the replacement server", e);
            }
            server.createContext("/cloud/", new Handler() {
                @Override
                String answer(String endpoint, JsonObject request) {
                    return cloudFunction(endpoint, request);
                }
            });
            server.createContext("/fcm/", new Handler() {
                @Override
                String answer(String endpoint, JsonObject request) {
                    return endpoint.equals("send") ? send(request) : null;
                }
            });
            server.start();
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, TAG + " timer");
                thread.setDaemon(true);
                return thread;
            });
            baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/";
            Log.i(TAG, "listening at " + baseUrl);
        }
        System.setProperty("sesh.cloud_url", baseUrl + "cloud/");
        System.setProperty("sesh.fcm_base_url", baseUrl + "fcm/");
        System.setProperty("sesh.base_url", baseUrl + "api/");
        watchGroupStatus();
        return baseUrl;
    }

    /**
     * The back end's database trigger: a group is "online" while one of its members publishes
     * (members/&lt;id&gt;/isOnline "1"), "offline" once none does. The app reads the group's
     * isOnline (Home's live rows, group info) but only ever writes "offline", on disconnect.
     * Watching again replaces the last watcher (the database replacement may have been emptied).
     */
    private static void watchGroupStatus() {
        DatabaseReference groups = ref("appgroups");
        if (groupStatusWatcher != null) {
            groups.removeEventListener(groupStatusWatcher);
        }
        groupStatusWatcher = groups.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot group : snapshot.getChildren()) {
                    String status = "offline";
                    for (DataSnapshot member : group.child("members").getChildren()) {
                        if ("1".equals(String.valueOf(member.child("isOnline").getValue()))) {
                            status = "online";
                        }
                    }
                    if (!status.equals(group.child("isOnline").getValue())) {
                        group.getRef().child("isOnline").setValue(status);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "group status: " + error.getMessage());
            }
        });
    }

    /** The answer of a Cloud Functions endpoint, or null when there is no such endpoint. */
    private static String cloudFunction(String endpoint, JsonObject request) {
        switch (endpoint) {
            case "getAtomicId":
                return getAtomicId();
            case "getRegisteredUsers":
                return getRegisteredUsers(request);
            case "multicastGeneric":
                return multicastGeneric(request);
            case "callnotif":
                return callnotif(request);
            case "manageUserPoke":
                return manageUserPoke(request);
            case "deletegroup":
                return deletegroup(request);
            default:
                return null;
        }
    }

    /**
     * The next id from the counter (the first is 1), answered as AtomicIdPojo reads a committed
     * transaction: {"committed": "true", "snapshot": id}.
     */
    private static String getAtomicId() {
        DatabaseReference counter = ref(ATOMIC_ID_PATH);
        Object value = counter.getSnapshotNow().getValue();
        long next = (value instanceof Number ? ((Number) value).longValue() : 0) + 1;
        counter.setValue(next);
        JsonObject answer = new JsonObject();
        answer.addProperty("committed", "true");
        answer.addProperty("snapshot", next);
        return answer.toString();
    }

    /**
     * For the numbers in {"contacts": [...]}, the records at users/&lt;number&gt; of those who
     * signed up (a non-zero qbid), as a JSON list of MyDataModel, each marked isRegistered 1.
     */
    private static String getRegisteredUsers(JsonObject request) {
        List<Object> users = new ArrayList<>();
        JsonArray contacts = request.has("contacts") && request.get("contacts").isJsonArray()
                ? request.getAsJsonArray("contacts") : new JsonArray();
        for (JsonElement contact : contacts) {
            String number = contact.getAsString();
            // An empty number would read users/ itself.
            if (number.isEmpty()) continue;
            Object record = ref("users/" + number).getSnapshotNow().getValue();
            if (!(record instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> user = (Map<String, Object>) record;
            Object qbid = user.get("qbid");
            if (!(qbid instanceof Number) || ((Number) qbid).longValue() == 0) continue;
            user.put("isRegistered", 1);
            users.add(user);
        }
        return GSON.toJson(users);
    }

    /**
     * A push with {"title", "body"} as its notification to each of "receivers" (qbids), at the
     * token in appusers/&lt;qbid&gt;/devicetoken.
     */
    private static String multicastGeneric(JsonObject request) {
        int sent = 0;
        if (request.has("receivers") && request.get("receivers").isJsonArray()) {
            for (JsonElement receiver : request.getAsJsonArray("receivers")) {
                if (push(deviceToken(receiver.getAsString()), new HashMap<String, String>(),
                        string(request, "title"), string(request, "body"))) {
                    sent++;
                }
            }
        }
        return success(sent);
    }

    /**
     * The call push (pojo.NotificationPojo): its "data" object, as strings under the keys sent
     * (body, group_id, call, call_status, image, full_screen_text...), plus "fullRingerTo", the
     * ids of full_ringer_to joined by commas, or "no data" when there are none. It goes as a data
     * message to each member of appgroups/&lt;gid&gt;/members but the caller ("uid").
     */
    private static String callnotif(JsonObject request) {
        Map<String, String> data = new HashMap<>();
        if (request.has("data") && request.get("data").isJsonObject()) {
            data.putAll(strings(request.getAsJsonObject("data")));
        }
        List<String> ringers = new ArrayList<>();
        if (request.has("full_ringer_to") && request.get("full_ringer_to").isJsonArray()) {
            for (JsonElement ringer : request.getAsJsonArray("full_ringer_to")) {
                ringers.add(ringer.getAsString());
            }
        }
        data.put("fullRingerTo", ringers.isEmpty() ? NO_RINGER : join(ringers));
        String caller = string(request, "uid");
        int sent = 0;
        DataSnapshot members = ref("appgroups/" + string(request, "gid") + "/members").getSnapshotNow();
        for (DataSnapshot member : members.getChildren()) {
            if (member.getKey().equals(caller)) continue;
            if (push(deviceToken(member.getKey()), data, null, null)) {
                sent++;
            }
        }
        return success(sent);
    }

    /**
     * Pokes member_id in session_id of group_id: pokesession/&lt;gid&gt;/&lt;sessionId&gt;/&lt;memberId&gt;
     * becomes {enable: false, countDownTime: 30, qbid} (PokedPojo's keys), so the member can't be
     * poked again at once; after the countdown, enable turns true again if the entry is still
     * there and disabled.
     */
    private static String manageUserPoke(JsonObject request) {
        String memberId = string(request, "member_id");
        final DatabaseReference entry = ref("pokesession/" + string(request, "group_id") + "/"
                + string(request, "session_id") + "/" + memberId);
        Map<String, Object> poke = new HashMap<>();
        poke.put("enable", false);
        poke.put("countDownTime", POKE_COUNT_DOWN_SECONDS);
        poke.put("qbid", Long.parseLong(memberId));
        entry.setValue(poke);
        timer.schedule(() -> {
            if (Boolean.FALSE.equals(entry.child("enable").getSnapshotNow().getValue())) {
                entry.child("enable").setValue(true);
            }
        }, POKE_COUNT_DOWN_SECONDS, TimeUnit.SECONDS);
        return "{}";
    }

    /**
     * Deletes group_id in one update: appgroups/&lt;gid&gt;, each member's link
     * appusers/&lt;qbid&gt;/groups/&lt;gid&gt; and each invited number's entry
     * invited/&lt;number&gt;/groups/&lt;gid&gt;. Whether requester_id may delete it is not
     * checked (the code shows no rule; the app offers deletion to the group's admin only).
     */
    private static String deletegroup(JsonObject request) {
        String groupId = string(request, "group_id");
        DataSnapshot group = ref("appgroups/" + groupId).getSnapshotNow();
        Map<String, Object> removals = new HashMap<>();
        removals.put("appgroups/" + groupId, null);
        for (DataSnapshot member : group.child("members").getChildren()) {
            removals.put("appusers/" + member.getKey() + "/groups/" + groupId, null);
        }
        for (DataSnapshot invited : group.child("invitedmembers").getChildren()) {
            removals.put("invited/" + invited.getKey() + "/groups/" + groupId, null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(removals);
        return "{}";
    }

    /**
     * The legacy FCM send: the push ("notification" title and body, "data" as strings when it is
     * an object) to "to" or to each of "registration_ids" (a list, or one token as a string).
     * Answers {"success": n, "failure": 0}, n the number of tokens it went to.
     */
    private static String send(JsonObject request) {
        List<String> tokens = new ArrayList<>();
        if (request.has("to")) {
            tokens.add(string(request, "to"));
        }
        JsonElement ids = request.get("registration_ids");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                tokens.add(id.getAsString());
            }
        } else if (ids != null && ids.isJsonPrimitive()) {
            tokens.add(ids.getAsString());
        }
        Map<String, String> data = new HashMap<>();
        if (request.has("data") && request.get("data").isJsonObject()) {
            data = strings(request.getAsJsonObject("data"));
        }
        String title = null;
        String body = null;
        if (request.has("notification") && request.get("notification").isJsonObject()) {
            title = string(request.getAsJsonObject("notification"), "title");
            body = string(request.getAsJsonObject("notification"), "body");
        }
        int sent = 0;
        for (String token : tokens) {
            if (push(token, data, title, body)) {
                sent++;
            }
        }
        return success(sent);
    }

    /** Sends to token through the messaging stand-in; false, and nothing sent, without a token. */
    private static boolean push(String token, Map<String, String> data, String title, String body) {
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "push: no device token, not sent: " + body + " " + data);
            return false;
        }
        PushDelivery.send(token, data, title, body);
        return true;
    }

    private static String deviceToken(String qbid) {
        Object token = ref("appusers/" + qbid + "/devicetoken").getSnapshotNow().getValue();
        return token == null ? null : String.valueOf(token);
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static String success(int sent) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", sent);
        answer.addProperty("failure", 0);
        return answer.toString();
    }

    /** The value at key as a string; null when absent or JSON null. */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return null;
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Each non-null member as a string, as a push's data carries it. */
    private static Map<String, String> strings(JsonObject object) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String value = string(object, entry.getKey());
            if (value != null) out.put(entry.getKey(), value);
        }
        return out;
    }

    private static String join(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) builder.append(',');
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Reads a POST's JSON body (none reads as {}), answers 200 with the endpoint's JSON, 404 for
     * an unknown endpoint, 500 when the endpoint fails.
     */
    private abstract static class Handler implements HttpHandler {

        /** The JSON answer of endpoint (the path after the context), or null when unknown. */
        abstract String answer(String endpoint, JsonObject request);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(exchange.getHttpContext().getPath().length());
            int status;
            String answer;
            try {
                JsonElement body = new JsonParser().parse(read(exchange.getRequestBody()));
                answer = answer(endpoint, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                status = answer == null ? 404 : 200;
                if (answer == null) answer = "{}";
            } catch (Exception e) {
                Log.e(TAG, "POST " + path + " failed", e);
                status = 500;
                answer = "{}";
            }
            Log.i(TAG, "POST " + path + " -> " + status + " " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
