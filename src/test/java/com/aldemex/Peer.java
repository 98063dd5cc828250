/*
 * Creates test users whose email addresses never repeat, through the register, verify, login and
 * profile calls, and keeps the token and user JSON that later calls and the number accessors read.
 * request sends each REST call with the token header when there is one; call also throws unless
 * the reply's meta code is 200. connect opens a socket.io connection, announces the user's chat
 * key on "connected", and collects incoming messages and call events in synchronized lists that
 * tests poll. The static counter and the OkHttp client are shared by every peer.
 */
package com.aldemex;

import com.aldemex.common.KeyValues;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.Mail;
import testsupport.ServerRunner;

/** Another user's device in the tests: the backend's REST calls and a socket.io client. */
public class Peer {

    /**
     * One OkHttp client serves every peer and request.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * The counter together with nanoTime keeps emails distinct within a run and across runs.
     */
    private static int count;

    public final String email;
    public final String password = "secret12";
    public final String name;
    public String token;
    public JsonObject user;
    /**
     * Filled from the socket thread; callers must hold the list's lock while iterating, as
     * GroupsTest.received does.
     */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Socket socket;

    private Peer(String name) {
        this.name = name;
        // e.g. the first peer named "Nina" gets "nina1.<nanoTime>@test.org".
        this.email = name.toLowerCase() + (++count) + "." + System.nanoTime() + "@test.org";
    }

    /** Signs up through the REST calls the sign-up screens make, with the PIN from its mail. */
    public static Peer signUp(String name) throws IOException {
        Peer peer = new Peer(name);
        peer.call("POST", "register/email", json("email", peer.email, "country_code", "KW"));
        String pin = null;
        // Every mail is scanned, so the last one sent to this address wins; its first run of four
        // or more digits is taken as the PIN, and null if there is none.
        for (Mail mail : ServerRunner.server.mails()) {
            if (mail.to.equals(peer.email)) {
                Matcher m = Pattern.compile("\\d{4,}").matcher(mail.body);
                pin = m.find() ? m.group() : null;
            }
        }
        peer.call("POST", "register/verify", json("verification_code", pin, "email", peer.email));
        // The password is sent twice, and the device id matches what deviceToken() returns.
        JsonObject data = peer.call("POST", "login", json("email", peer.email, "password", peer.password,
                "verify_password", peer.password, "device_id", "device-" + peer.email, "device_type", "gcim"))
                .getAsJsonObject("data");
        // The token is stored before the user/details call, so that call is sent authenticated.
        peer.token = data.getAsJsonObject("token").get("access_token").getAsString();
        peer.user = peer.call("POST", "user/details", json("name", name)).getAsJsonObject("data");
        return peer;
    }

    public int userId() {
        return user.get("id").getAsInt();
    }

    public JsonObject number() {
        // Every number accessor reads the first virtual number in the stored user JSON.
        return user.getAsJsonArray("virtual_numbers").get(0).getAsJsonObject();
    }

    public int vnId() {
        return number().get("id").getAsInt();
    }

    public String vn() {
        return number().get("number").getAsString();
    }

    public String chatKey() {
        return number().get("chat_key").getAsString();
    }

    public String deviceToken() {
        return "device-" + email;
    }

    /** A REST call as this user; fails unless the reply's meta code is 200. */
    public JsonObject call(String method, String path, JsonObject body) throws IOException {
        JsonObject reply = request(method, path, body);
        // Any meta code other than 200 becomes an IOException carrying the path and the whole
        // reply.
        if (reply.getAsJsonObject("meta").get("code").getAsInt() != 200) {
            throw new IOException(path + ": " + reply);
        }
        return reply;
    }

    /** A REST call as this user, whatever its outcome. */
    public JsonObject request(String method, String path, JsonObject body) throws IOException {
        Request.Builder builder = new Request.Builder().url(KeyValues.API_ENDPOINT + path);
        // Before login the token is null, so sign-up calls go out without the header.
        if (token != null) {
            builder.header(KeyValues.TOKEN, token);
        }
        // GET sends no body; every other method sends JSON, with "{}" when the body is null.
        if (!method.equals("GET")) {
            builder.method(method, RequestBody.create(MediaType.parse("application/json"),
                    body == null ? "{}" : body.toString()));
        }
        // The response is closed after its body is parsed; a body that is not a JSON object makes
        // the parse throw.
        try (Response response = HTTP.newCall(builder.build()).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    /** Buys one more number through the payment pages, with the billing stand-in set to paid. */
    public void buyNumber() throws IOException {
        JsonObject subscription = call("GET", "subscriptions", null).getAsJsonObject("data");
        JsonObject info = json("virtual_number", "");
        // A payment key is requested for the current subscription, with an empty virtual_number in
        // its info.
        String key = call("POST", "payments/key", json("subscription_id", subscription.get("id").getAsInt(),
                "payment_method", 1, "payment_for", 1, "info", info)).getAsJsonObject("data").get("key").getAsString();
        // Payments succeed only around the form submit; finally turns that off again even if the
        // submit throws.
        ServerRunner.server.setPaymentsSucceed(true);
        try {
            Request submit = new Request.Builder().url(KeyValues.HOST + "/api/payments/submit")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "key=" + key)).build();
            HTTP.newCall(submit).execute().close();
        } finally {
            ServerRunner.server.setPaymentsSucceed(false);
        }
        // The user JSON is reloaded so the number accessors read the account as it is after the
        // purchase.
        user = call("GET", "user", null).getAsJsonObject("data");
    }

    /** Connects the chat socket and announces this user's number as online. */
    public void connect() throws Exception {
        // The latch is released only after "online" has been emitted with this user's chat key.
        final CountDownLatch online = new CountDownLatch(1);
        socket = IO.socket(KeyValues.CHAT_HOST, new IO.Options());
        socket.on("connected", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    socket.emit("online", new JSONObject().put("chat_key", chatKey()));
                } catch (Exception e) {
                    // A failure building or emitting the payload is thrown from the socket's
                    // listener thread.
                    throw new IllegalStateException(e);
                }
                online.countDown();
            }
        });
        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Each incoming message's first argument is kept as a JSONObject.
                messages.add((JSONObject) args[0]);
            }
        });
        // For these call events only the event name is recorded.
        for (final String event : new String[]{"call_answer", "call_reject", "call_canceled", "call_time_out"}) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    events.add(event);
                }
            });
        }
        socket.connect();
        // Waits at most 10 seconds for the server's "connected" event; after that there is a short
        // fixed pause before returning.
        if (!online.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("socket did not connect");
        }
        Thread.sleep(100);
    }

    public void emit(String event, JSONObject payload) {
        // Needs connect() first, because socket stays null until then.
        socket.emit(event, payload);
    }

    /** Sends a text as the app does (emit_messages). */
    public void send(String text, String conversationKey, String... to) throws Exception {
        // Type 1 is a plain text; "to" lists the receivers' chat keys, and "from" is this peer's
        // chat key.
        JSONObject message = new JSONObject()
                .put("message", text).put("type", 1).put("from", chatKey())
                .put("to", new org.json.JSONArray(java.util.Arrays.asList(to)))
                .put("info", new JSONObject().put("name", name))
                .put("conversation_chat_key", conversationKey);
        socket.emit("emit_messages", message);
    }

    public void close() {
        // Does nothing for a peer that never connected.
        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
    }

    /**
     * Takes alternating key and value arguments, so it needs an even count; numbers and
     * JsonElements are kept as they are, null becomes a JSON null, and any other value becomes its
     * string form.
     */
    public static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v instanceof com.google.gson.JsonElement) {
                o.add((String) pairs[i], (com.google.gson.JsonElement) v);
            } else {
                o.addProperty((String) pairs[i], v == null ? null : v.toString());
            }
        }
        return o;
    }
}
