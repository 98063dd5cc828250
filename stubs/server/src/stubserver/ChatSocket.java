package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The socket.io chat server (netty-socketio): presence, conversation rooms, messages with their
 * echo and MESSAGE pushes, forwarding, and call signalling with CALLING / OFFLINE_CALLING pushes,
 * ring time-out and cancel. Also keeps the WebRTC room stand-in's occupancy (see room()).
 */
final class ChatSocket {

    private interface Handler {
        void handle(Session session, JsonObject body);
    }

    private static final class Session {
        final SocketIOClient client;
        Integer vnId;
        final Set<String> joined = new HashSet<>();

        Session(SocketIOClient client) {
            this.client = client;
        }
    }

    private static final class PendingCall {
        String roomId;
        int callerVn;
        int calleeVn;
        ScheduledFuture<?> timer;
    }

    private final Store store;
    private final SocketIOServer server;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-server-ring-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<Integer, Set<Session>> byVn = new HashMap<>();
    /** Ringing calls by room id. */
    private final Map<String, PendingCall> calls = new HashMap<>();
    /** call_canceled / call_time_out for a callee that was not connected: event, time. */
    private final Map<Integer, Object[]> notices = new HashMap<>();
    private final Map<String, Integer> rooms = new HashMap<>();
    /** Rooms the caller left before its broadcast_call arrived. */
    private final Set<String> leftRooms = new HashSet<>();
    long ringMillis = 30000;

    ChatSocket(Store store, int port) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            synchronized (store) {
                sessions.put(client.getSessionId(), new Session(client));
            }
            connected(client, 0);
        });
        server.addDisconnectListener(client -> {
            synchronized (store) {
                unbind(sessions.remove(client.getSessionId()));
            }
        });
        on("online", this::online);
        on("get_online_clients", (s, body) -> {
            List<Object> keys = new ArrayList<>();
            for (Map.Entry<Integer, Set<Session>> e : byVn.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    keys.add(store.vns.get(e.getKey()).chatKey);
                }
            }
            s.client.sendEvent("online_clients", keys);
        });
        on("join", this::join);
        on("leave", (s, body) -> {
            String key = Store.toStr(body.get("conversation_chat_key"));
            if (key == null) {
                s.joined.clear();
            } else {
                s.joined.remove(key);
            }
        });
        on("emit_messages", this::message);
        on("broadcast_messages", this::message);
        on("forward_messages", this::forward);
        on("broadcast_call", this::call);
        on("call_answer", (s, body) -> answer(body, "call_answer"));
        on("call_reject", (s, body) -> answer(body, "call_reject"));
    }

    /**
     * "connected" goes out once the client has upgraded to websocket (or after ten seconds):
     * socket.io-client 1.0.0 can lose a packet sent while it moves off long polling, and the app
     * starts talking only when it gets "connected". The client upgrades only once its pending
     * poll returns, so an event nobody listens to is sent now and then to end that poll.
     */
    private void connected(final SocketIOClient client, final int tries) {
        boolean gone;
        synchronized (store) {
            gone = !sessions.containsKey(client.getSessionId());
        }
        if (gone) {
            return;
        }
        // The 10 ms reschedule below caps the wait at about 1000 tries, roughly ten seconds. At
        // tries 10, 30, 50 and so on, which is every 200 ms, an "upgrade" event goes out to end
        // the client's pending poll.
        if (client.getTransport() == Transport.WEBSOCKET || tries >= 1000) {
            client.sendEvent("connected");
        } else {
            if (tries % 20 == 10) {
                client.sendEvent("upgrade");
            }
            timers.schedule(() -> connected(client, tries + 1), 10, TimeUnit.MILLISECONDS);
        }
    }

    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            JsonElement json = data == null ? null : store.gson.toJsonTree(data);
            JsonObject body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            synchronized (store) {
                Session s = sessions.get(client.getSessionId());
                if (s == null) {
                    s = new Session(client);
                    sessions.put(client.getSessionId(), s);
                }
                try {
                    handler.handle(s, body);
                } catch (RuntimeException e) {
                    System.out.println("[stub-server] socket event " + event + " failed: " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        timers.shutdownNow();
        server.stop();
    }

    boolean isOnline(int vnId) {
        Set<Session> set = byVn.get(vnId);
        return set != null && !set.isEmpty();
    }

    boolean isInConversation(int vnId, String key) {
        for (Session s : byVn.getOrDefault(vnId, Collections.<Session>emptySet())) {
            if (s.joined.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private void emit(int vnId, String event, JsonElement payload) {
        for (Session s : byVn.getOrDefault(vnId, Collections.<Session>emptySet())) {
            if (payload == null) {
                s.client.sendEvent(event);
            } else {
                s.client.sendEvent(event, plain(payload));
            }
        }
    }

    private void unbind(Session s) {
        if (s != null && s.vnId != null) {
            Set<Session> set = byVn.get(s.vnId);
            if (set != null) {
                set.remove(s);
            }
            s.vnId = null;
        }
    }

    // ---- presence ----

    private void online(Session s, JsonObject body) {
        Store.Vn vn = store.vnsByChatKey.get(Store.toStr(body.get("chat_key")));
        if (vn == null) {
            System.out.println("[stub-server] online: unknown chat_key " + body.get("chat_key"));
            return;
        }
        unbind(s);
        s.vnId = vn.id;
        byVn.computeIfAbsent(vn.id, k -> new LinkedHashSet<>()).add(s);
        Object[] notice = notices.remove(vn.id);
        // A stored call_canceled or call_time_out notice reaches the callee only if it comes
        // online within ringMillis of the call ending. An older notice is still removed, but it is
        // dropped without being sent.
        if (notice != null && System.currentTimeMillis() - (Long) notice[1] <= ringMillis) {
            s.client.sendEvent((String) notice[0]);
        }
    }

    private void join(Session s, JsonObject body) {
        String key = Store.toStr(body.get("conversation_chat_key"));
        Store.Conversation c = key == null ? null : store.conversationsByKey.get(key);
        if (c == null) {
            return;
        }
        s.joined.add(key);
        Store.Vn vn = store.vnsByChatKey.get(Store.toStr(body.get("chat_key")));
        Store.Member m = vn == null ? null : c.members.get(vn.id);
        if (m != null) {
            m.unseen = 0;
        }
    }

    // ---- messages ----

    private void message(Session s, JsonObject body) {
        String text = Store.toStr(body.get("message"));
        Integer type = Store.toInt(body.get("type"));
        Store.Vn from = store.vnsByChatKey.get(Store.toStr(body.get("from")));
        if (text == null || type == null || from == null || !store.owner(from).active) {
            System.out.println("[stub-server] message dropped (message, type or from missing or unknown): " + body);
            return;
        }
        String key = Store.toStr(body.get("conversation_chat_key"));
        Store.Conversation c = key == null ? null : store.conversationsByKey.get(key);
        if (key == null && body.has("to") && body.get("to").isJsonArray()) {
            List<Store.Vn> to = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray("to")) {
                Store.Vn vn = store.vnsByChatKey.get(Store.toStr(e));
                if (vn != null && vn != from && !to.contains(vn)) {
                    to.add(vn);
                }
            }
            if (to.size() == 1) {
                c = store.direct(from, to.get(0));
            }
        }
        if (c == null || !c.members.containsKey(from.id)) {
            System.out.println("[stub-server] message dropped (no conversation of the sender): " + body);
            return;
        }
        JsonElement info = body.get("info");
        String name = info != null && info.isJsonObject() ? Store.toStr(info.getAsJsonObject().get("name")) : null;
        deliver(s, c, from, store.addMessage(c, from, name, text, type));
    }

    /**
     * Sends a stored message to the other members: "message" to those connected, a MESSAGE push
     * to the others (unless they muted the chat); the sender's socket gets the echo. A member who
     * blocked the sender gets nothing and never sees it.
     */
    private void deliver(Session sender, Store.Conversation c, Store.Vn from, Store.Message m) {
        JsonObject base = new JsonObject();
        base.addProperty("message", m.text);
        base.addProperty("conversation_chat_key", c.key);
        base.addProperty("from", from.chatKey);
        base.addProperty("type", m.type);
        base.addProperty("unique_key", m.uniqueKey);
        JsonObject info = new JsonObject();
        info.addProperty("name", m.name);
        base.add("info", info);
        c.members.get(from.id).hidden = false;
        for (Store.Member r : new ArrayList<>(c.members.values())) {
            Store.Vn vn = store.vns.get(r.vnId);
            Store.Account account = store.owner(vn);
            if (vn == from || !account.active) {
                continue;
            }
            if (store.isBlocked(account.id, from.id)) {
                m.hiddenFor.add(account.id);
                continue;
            }
            r.hidden = false;
            boolean inConversation = isInConversation(vn.id, c.key);
            if (!inConversation) {
                r.unseen++;
            }
            JsonObject payload = base.deepCopy();
            payload.addProperty("is_in_conversation", inConversation);
            if (isOnline(vn.id)) {
                emit(vn.id, "message", payload);
            } else if (!r.mute) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("type", "MESSAGE");
                data.put("data", payload.toString());
                data.put("badge", String.valueOf(store.unseenTotal(account)));
                store.push(account, data, null);
            }
        }
        if (sender != null) {
            JsonObject echo = base.deepCopy();
            echo.addProperty("is_in_conversation", true);
            sender.client.sendEvent("message", plain(echo));
        }
    }

    private void forward(Session s, JsonObject body) {
        Store.Vn from = store.vnsByChatKey.get(Store.toStr(body.get("from")));
        if (from == null || !store.owner(from).active) {
            System.out.println("[stub-server] forward dropped (unknown from): " + body);
            return;
        }
        Store.Account account = store.owner(from);
        List<Store.Message> originals = new ArrayList<>();
        for (JsonElement e : array(body, "message_unique_keys")) {
            Store.Message m = store.messagesByKey.get(Store.toStr(e));
            if (m != null && !m.hiddenFor.contains(account.id)
                    && store.memberOf(store.conversations.get(m.conversationId), account, null) != null) {
                originals.add(m);
            }
        }
        originals.sort(Comparator.comparingInt(m -> m.id));
        List<Store.Conversation> targets = new ArrayList<>();
        for (JsonElement e : array(body, "receiver_ids")) {
            Store.Vn vn = store.vnsByChatKey.get(Store.toStr(e));
            if (vn != null && vn != from && store.owner(vn).active) {
                targets.add(store.direct(from, vn));
            }
        }
        for (JsonElement e : array(body, "conversation_ids")) {
            Integer id = Store.toInt(e);
            Store.Conversation c = id == null ? null : store.conversations.get(id);
            if (c != null && c.members.containsKey(from.id) && !targets.contains(c)) {
                targets.add(c);
            }
        }
        for (Store.Conversation c : targets) {
            for (Store.Message original : originals) {
                // When forwarded, type 3 becomes 1 and type 4 becomes 2; every other type is
                // copied unchanged.
                int type = original.type == 3 ? 1 : original.type == 4 ? 2 : original.type;
                deliver(s, c, from, store.addMessage(c, from, null, original.text, type));
            }
        }
    }

    private static JsonArray array(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---- calls ----

    private void call(Session s, JsonObject body) {
        Store.Vn callee = store.vnsByChatKey.get(Store.toStr(body.get("to")));
        Store.Vn caller = store.vnsByChatKey.get(Store.toStr(body.get("from")));
        String roomId = Store.toStr(body.get("room_id"));
        Integer callType = Store.toInt(body.get("call_type"));
        if (callee == null || caller == null || roomId == null || callType == null) {
            System.out.println("[stub-server] broadcast_call dropped (to, from, room_id or call_type missing or unknown): " + body);
            return;
        }
        Store.Account account = store.owner(callee);
        if (!account.active || store.isBlocked(account.id, caller.id)) {
            System.out.println("[stub-server] broadcast_call not delivered: callee inactive or blocked the caller");
            return;
        }
        JsonElement sent = body.get("info");
        JsonObject sentInfo = sent != null && sent.isJsonObject() ? sent.getAsJsonObject() : new JsonObject();
        JsonObject info = new JsonObject();
        String name = Store.toStr(sentInfo.get("name"));
        String number = Store.toStr(sentInfo.get("virtual_number"));
        info.addProperty("name", name != null ? name : store.owner(caller).name);
        info.addProperty("virtual_number", number != null ? number : caller.number);
        info.addProperty("avatar", Store.toStr(store.avatar(caller.userId).get("medium")));
        JsonObject data = new JsonObject();
        data.addProperty("call_type", callType);
        data.addProperty("room_id", roomId);
        data.addProperty("from", caller.chatKey);
        data.add("info", info);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("type", isOnline(callee.id) ? "CALLING" : "OFFLINE_CALLING");
        push.put("data", data.toString());

        PendingCall old = calls.remove(roomId);
        if (old != null) {
            old.timer.cancel(false);
        }
        final PendingCall pc = new PendingCall();
        pc.roomId = roomId;
        pc.callerVn = caller.id;
        pc.calleeVn = callee.id;
        // The timer ends the call only if this same PendingCall is still registered for the room.
        // A newer broadcast_call for the room, an answer or an earlier end has already replaced or
        // removed it.
        pc.timer = timers.schedule(() -> {
            synchronized (store) {
                if (calls.get(roomId) == pc) {
                    end(pc, "call_time_out");
                }
            }
        }, ringMillis, TimeUnit.MILLISECONDS);
        calls.put(roomId, pc);
        store.push(account, push, null);
        // A leave that arrived before this broadcast_call cancels the call right after the push
        // has gone out.
        if (leftRooms.remove(roomId)) {
            end(pc, "call_canceled");
        }
    }

    /** Ends a ringing call and tells the callee (now, or when it next comes online). */
    private void end(PendingCall pc, String event) {
        calls.remove(pc.roomId);
        pc.timer.cancel(false);
        System.out.println("[stub-server] call " + pc.roomId + " from number " + pc.callerVn + " to number "
                + pc.calleeVn + ": " + event);
        if (isOnline(pc.calleeVn)) {
            emit(pc.calleeVn, event, null);
        } else {
            notices.put(pc.calleeVn, new Object[] {event, System.currentTimeMillis()});
        }
    }

    private void answer(JsonObject body, String event) {
        String roomId = Store.toStr(body.get("room_id"));
        PendingCall pc = roomId == null ? null : calls.remove(roomId);
        if (pc != null) {
            pc.timer.cancel(false);
        }
        Store.Vn to = store.vnsByChatKey.get(Store.toStr(body.get("to")));
        if (to != null) {
            emit(to.id, event, body);
        }
    }

    /** POST /join/<room> or /leave/<room>: the caller leaving while it still rings cancels the call. */
    void room(boolean join, String roomId) {
        synchronized (store) {
            // Counts joins minus leaves per room; when the count drops to zero or below, the entry
            // is removed. Any leave also cancels a ringing call for that room, whoever sends it.
            int count = rooms.getOrDefault(roomId, 0) + (join ? 1 : -1);
            if (count > 0) {
                rooms.put(roomId, count);
            } else {
                rooms.remove(roomId);
            }
            PendingCall pc = calls.get(roomId);
            if (!join && pc != null) {
                end(pc, "call_canceled");
            } else if (!join) {
                // The caller's broadcast_call may come in on the socket after this request.
                leftRooms.add(roomId);
            }
        }
    }

    /** Gson tree to plain maps, lists, Strings, Integers (netty-socketio writes them with Jackson). */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(plain(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        // Numbers become the narrowest exact type: 5 gives Integer 5, 3000000000 gives Long, and
        // 1.5 gives Double 1.5.
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.intValueExact();
        } catch (ArithmeticException notInt) {
            try {
                return d.longValueExact();
            } catch (ArithmeticException notLong) {
                return d.doubleValue();
            }
        }
    }
}
