/*
 * Holds the stub backend's whole state in memory, including accounts, tokens, virtual numbers,
 * contacts, blocks, conversations, messages, reservations and payments, and builds the JSON
 * objects the REST and socket code send from that state. Ids come from per-kind counters, and the
 * main maps are kept in step with their lookup maps (by email, number, chat key, conversation key,
 * invite link and message key). Creating an account also creates its first virtual number, which
 * becomes its default. Mail and push are only recorded and printed.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend's whole state, in memory, and the JSON shapes built from it. Every access holds the
 * lock of this object (REST handlers and socket events alike).
 */
final class Store {

    /** Social networks a user can link; provider id = index + 1, icon at /uploads/social/<id>.png. */
    static final String[] PROVIDERS = {"Facebook", "Twitter", "Instagram", "LinkedIn"};
    static final int SUBSCRIPTION_ID = 1;
    static final String SUBSCRIPTION_NAME = "Virtual number, one month";
    static final String SUBSCRIPTION_PRICE = "5.000";

    static final class Account {
        int id;
        String email;
        String password;
        String name;
        String intro;
        boolean active = true;
        final Set<String> devices = new LinkedHashSet<>();
        final Map<Integer, String> social = new HashMap<>();
        final List<Integer> numbers = new ArrayList<>();
        JsonObject deviceInfo;
    }

    static final class Token {
        String access;
        String refresh;
        int userId;
        int deviceVnId;
        String deviceId;
    }

    static final class Vn {
        int id;
        String number;
        int userId;
        boolean isDefault;
        int status = 1;
        String chatKey;
        long createdAt;
    }

    static final class Pending {
        String pin;
        boolean verified;
    }

    static final class Contact {
        int id;
        int ownerId;
        int vnId;
        String nickName;
    }

    static final class Conversation {
        int id;
        int type;
        String key;
        String name;
        String link;
        long updatedAt;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
    }

    static final class Member {
        int vnId;
        boolean admin;
        boolean mute;
        boolean hidden;
        int unseen;
        /** Messages with an id up to this one were deleted with the chat by this member. */
        int clearedUpTo;
    }

    static final class Message {
        int id;
        String uniqueKey;
        int conversationId;
        int fromVn;
        int userId;
        String name;
        String text;
        int type;
        int status;
        long createdAt;
        /** Users who deleted this message, or who blocked its sender before it came. */
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    static final class Reservation {
        int id;
        String number;
        int userId;
    }

    static final class Payment {
        String key;
        int userId;
        int method;
        String number;
        boolean done;
    }

    final String host;
    final File uploadDir;
    final SecureRandom random = new SecureRandom();
    final Gson gson = new Gson();
    final List<Mail> mails = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    /** Presence, for is_online; set by StubServer. */
    ChatSocket chat;
    /** The billing stand-in answers paid only while this is set (StubServer.setPaymentsSucceed). */
    boolean paymentsSucceed;

    private int nextUserId = 1;
    private int nextVnId = 1;
    private int nextContactId = 1;
    private int nextConversationId = 1;
    private int nextMessageId = 1;
    private int nextReservationId = 1;
    int nextFileId = 1;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> accountsByEmail = new HashMap<>();
    final Map<String, Pending> pendings = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Integer, Vn> vns = new LinkedHashMap<>();
    final Map<String, Vn> vnsByNumber = new HashMap<>();
    final Map<String, Vn> vnsByChatKey = new HashMap<>();
    final List<Contact> contacts = new ArrayList<>();
    /** Blocker user id to the VN ids that user blocked. */
    final Map<Integer, Set<Integer>> blocks = new HashMap<>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, Conversation> conversationsByKey = new HashMap<>();
    /** Group invite key (last segment of the link) to its group. */
    final Map<String, Conversation> conversationsByLink = new HashMap<>();
    final Map<Integer, Message> messagesById = new HashMap<>();
    final Map<String, Message> messagesByKey = new HashMap<>();
    final List<Reservation> reservations = new ArrayList<>();
    final Map<String, Payment> payments = new HashMap<>();
    /** Upload path relative to uploadDir to the MIME type the file came with. */
    final Map<String, String> fileTypes = new HashMap<>();

    Store(String host, File uploadDir) {
        this.host = host;
        this.uploadDir = uploadDir;
    }

    // ---- stand-ins ----

    void mail(String to, String subject, String body) {
        // No mail is delivered here: the mail is only appended to mails, which StubServer.mails()
        // returns, and printed to standard output.
        Mail mail = new Mail(to, subject, body);
        mails.add(mail);
        System.out.println("[stub-server] " + mail);
    }

    /**
     * No push reaches FCM here: one Push per device token is kept in pushes and printed, and an
     * account with no device token only gets a log line saying the push was dropped.
     */
    void push(Account account, Map<String, String> data, String notification) {
        if (account.devices.isEmpty()) {
            System.out.println("[stub-server] no device token for user " + account.id + ", push dropped: "
                    + (data != null ? data : notification));
        }
        for (String device : account.devices) {
            Push push = new Push(device, data, notification);
            pushes.add(push);
            System.out.println("[stub-server] " + push);
        }
    }

    // ---- helpers ----

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    String pin() {
        return String.format("%04d", random.nextInt(10000));
    }

    /** key: the lower-case address accounts are found by; email: as typed. */
    Account newAccount(String key, String email, String password) {
        Account a = new Account();
        a.id = nextUserId++;
        a.email = email;
        a.password = password;
        a.name = email.substring(0, email.indexOf('@'));
        accounts.put(a.id, a);
        accountsByEmail.put(key, a);
        newVn(a, freeNumber());
        return a;
    }

    Vn newVn(Account a, String number) {
        Vn vn = new Vn();
        vn.id = nextVnId++;
        vn.number = number;
        vn.userId = a.id;
        vn.isDefault = a.numbers.isEmpty();
        vn.chatKey = "vn#" + vn.id + "-" + hex(8);
        vn.createdAt = System.currentTimeMillis();
        vns.put(vn.id, vn);
        vnsByNumber.put(number, vn);
        vnsByChatKey.put(vn.chatKey, vn);
        a.numbers.add(vn.id);
        for (Iterator<Reservation> it = reservations.iterator(); it.hasNext(); ) {
            if (it.next().number.equals(number)) {
                it.remove();
            }
        }
        return vn;
    }

    String freeNumber() {
        while (true) {
            String n = String.valueOf(10000000 + random.nextInt(90000000));
            if (!isTaken(n, -1)) {
                return n;
            }
        }
    }

    /** Taken: some VN has it, or another user than userId reserved it. */
    boolean isTaken(String number, int userId) {
        if (vnsByNumber.containsKey(number)) {
            return true;
        }
        for (Reservation r : reservations) {
            if (r.number.equals(number) && r.userId != userId) {
                return true;
            }
        }
        return false;
    }

    Reservation reserve(String number, int userId) {
        for (Reservation r : reservations) {
            if (r.number.equals(number)) {
                return r;
            }
        }
        Reservation r = new Reservation();
        r.id = nextReservationId++;
        r.number = number;
        r.userId = userId;
        reservations.add(r);
        return r;
    }

    Token issueToken(Account a, String deviceId) {
        Token t = new Token();
        t.access = hex(20);
        t.refresh = hex(20);
        t.userId = a.id;
        t.deviceVnId = defaultVn(a).id;
        t.deviceId = deviceId;
        tokens.put(t.access, t);
        if (deviceId != null && !deviceId.isEmpty()) {
            for (Account other : accounts.values()) {
                other.devices.remove(deviceId);
            }
            a.devices.add(deviceId);
        }
        return t;
    }

    void revokeTokens(Account a) {
        tokens.values().removeIf(t -> t.userId == a.id);
    }

    Vn defaultVn(Account a) {
        for (int id : a.numbers) {
            if (vns.get(id).isDefault) {
                return vns.get(id);
            }
        }
        return vns.get(a.numbers.get(0));
    }

    /** The token's device number, else the default one. */
    Vn deviceVn(Account a, Token t) {
        Vn vn = t == null ? null : vns.get(t.deviceVnId);
        return vn != null && vn.userId == a.id ? vn : defaultVn(a);
    }

    /** The VN with this id if it belongs to a, else null. */
    Vn ownVn(Account a, Integer vnId) {
        Vn vn = vnId == null ? null : vns.get(vnId);
        return vn != null && vn.userId == a.id ? vn : null;
    }

    Account owner(Vn vn) {
        return accounts.get(vn.userId);
    }

    boolean isBlocked(int blockerUserId, int vnId) {
        Set<Integer> set = blocks.get(blockerUserId);
        return set != null && set.contains(vnId);
    }

    Contact contactOf(Account owner, int vnId) {
        for (Contact c : contacts) {
            if (c.ownerId == owner.id && c.vnId == vnId) {
                return c;
            }
        }
        return null;
    }

    Contact addContact(Account owner, Vn vn, String nickName) {
        Contact c = new Contact();
        c.id = nextContactId++;
        c.ownerId = owner.id;
        c.vnId = vn.id;
        c.nickName = nickName;
        contacts.add(c);
        return c;
    }

    Conversation newConversation(int type, String name) {
        Conversation c = new Conversation();
        c.id = nextConversationId++;
        c.type = type;
        c.name = name;
        c.key = "cv@" + c.id + "-" + hex(8);
        c.updatedAt = System.currentTimeMillis();
        if (type == 2) {
            newLink(c);
        }
        conversations.put(c.id, c);
        conversationsByKey.put(c.key, c);
        return c;
    }

    void newLink(Conversation c) {
        if (c.link != null) {
            conversationsByLink.remove(c.link);
        }
        c.link = hex(8);
        conversationsByLink.put(c.link, c);
    }

    Member addMember(Conversation c, int vnId, boolean admin) {
        Member m = c.members.get(vnId);
        if (m == null) {
            m = new Member();
            m.vnId = vnId;
            m.admin = admin;
            m.clearedUpTo = c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id;
            c.members.put(vnId, m);
        }
        m.hidden = false;
        return m;
    }

    /** The one-to-one conversation of two VNs, created when there is none. */
    Conversation direct(Vn a, Vn b) {
        for (Conversation c : conversations.values()) {
            if (c.type == 1 && c.members.containsKey(a.id) && c.members.containsKey(b.id)) {
                return c;
            }
        }
        Conversation c = newConversation(1, null);
        addMember(c, a.id, false);
        addMember(c, b.id, false);
        return c;
    }

    /** The member entry of one of a's numbers in c (the device number first), or null. */
    Member memberOf(Conversation c, Account a, Token t) {
        Member m = c.members.get(deviceVn(a, t).id);
        if (m != null) {
            return m;
        }
        for (int id : a.numbers) {
            if (c.members.containsKey(id)) {
                return c.members.get(id);
            }
        }
        return null;
    }

    Message addMessage(Conversation c, Vn from, String name, String text, int type) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.uniqueKey = hex(12);
        m.conversationId = c.id;
        m.fromVn = from.id;
        m.userId = from.userId;
        m.name = name != null ? name : owner(from).name;
        m.text = text;
        m.type = type;
        m.createdAt = System.currentTimeMillis();
        c.messages.add(m);
        c.updatedAt = m.createdAt;
        messagesById.put(m.id, m);
        messagesByKey.put(m.uniqueKey, m);
        return m;
    }

    List<Message> visibleMessages(Conversation c, Member member, Account viewer) {
        List<Message> list = new ArrayList<>();
        for (Message m : c.messages) {
            if (m.id > member.clearedUpTo && !m.hiddenFor.contains(viewer.id)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Unseen messages over every visible conversation of a's numbers: the push badge. */
    int unseenTotal(Account a) {
        int total = 0;
        for (Conversation c : conversations.values()) {
            for (int id : a.numbers) {
                Member m = c.members.get(id);
                if (m != null && !m.hidden) {
                    total += m.unseen;
                }
            }
        }
        return total;
    }

    static Integer toInt(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.valueOf(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    static String toStr(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    void writeFile(String relative, byte[] bytes) throws IOException {
        File f = new File(uploadDir, relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    // ---- JSON shapes ----

    JsonObject avatar(int userId) {
        JsonObject o = new JsonObject();
        o.addProperty("small", host + "/uploads/profile_images/" + userId + "/s.png");
        o.addProperty("medium", host + "/uploads/profile_images/" + userId + "/m.png");
        return o;
    }

    JsonObject groupIcon(Conversation c) {
        JsonObject o = new JsonObject();
        String url = host + "/uploads/conversations/" + c.id + "/l.png";
        o.addProperty("small", url);
        o.addProperty("medium", url);
        return o;
    }

    String groupLink(Conversation c) {
        return host + "/g/" + c.link;
    }

    /** The owner of vn as others see it (inside numbers, contacts, chats), with viewer's nickname. */
    JsonObject userSummary(Vn vn, Account viewer) {
        Account a = owner(vn);
        Contact contact = viewer == null ? null : contactOf(viewer, vn.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.add("mobile_number", JsonNull.INSTANCE);
        o.addProperty("intro", a.intro);
        o.add("avatar", avatar(a.id));
        o.addProperty("virtual_no_id", vn.id);
        o.addProperty("virtual_no", vn.number);
        o.addProperty("chat_key", vn.chatKey);
        o.addProperty("isContact", contact != null ? 1 : 0);
        o.addProperty("nick_name", contact != null ? contact.nickName : null);
        return o;
    }

    JsonObject number(Vn vn, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", vn.id);
        o.addProperty("number", vn.number);
        o.addProperty("status", vn.status);
        o.addProperty("is_default", vn.isDefault);
        o.addProperty("is_online", chat != null && chat.isOnline(vn.id));
        o.addProperty("chat_key", vn.chatKey);
        o.addProperty("created_at", vn.createdAt);
        o.add("user", userSummary(vn, viewer));
        return o;
    }

    /** The signed-in user whole (replaces the app's stored user); the token's number comes first. */
    JsonObject fullUser(Account a, Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.add("mobile_number", JsonNull.INSTANCE);
        o.addProperty("intro", a.intro);
        o.add("avatar", avatar(a.id));
        Vn first = deviceVn(a, t);
        List<Integer> order = new ArrayList<>(a.numbers);
        order.remove(Integer.valueOf(first.id));
        order.add(0, first.id);
        JsonArray numbers = new JsonArray();
        for (int id : order) {
            Vn vn = vns.get(id);
            JsonObject n = new JsonObject();
            n.addProperty("id", vn.id);
            n.addProperty("number", vn.number);
            n.addProperty("status", vn.status);
            n.addProperty("is_default", vn.isDefault);
            n.addProperty("is_visible", true);
            n.addProperty("chat_key", vn.chatKey);
            numbers.add(n);
        }
        o.add("virtual_numbers", numbers);
        JsonArray social = new JsonArray();
        for (int i = 0; i < PROVIDERS.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("provider_id", i + 1);
            s.addProperty("name", PROVIDERS[i]);
            s.addProperty("avatar", host + "/uploads/social/" + (i + 1) + ".png");
            s.addProperty("link", a.social.get(i + 1));
            social.add(s);
        }
        o.add("user_social_media", social);
        if (t != null) {
            JsonObject token = new JsonObject();
            token.addProperty("access_token", t.access);
            token.addProperty("refresh_token", t.refresh);
            token.addProperty("device_virtual_number_id", first.id);
            o.add("token", token);
        }
        return o;
    }

    JsonObject contact(Contact c, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("nick_name", c.nickName);
        o.add("number", number(vns.get(c.vnId), viewer));
        return o;
    }

    JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("message", m.text);
        o.addProperty("type", m.type);
        o.addProperty("status", m.status);
        o.addProperty("created_at", m.createdAt);
        o.addProperty("unique_key", m.uniqueKey);
        JsonObject user = new JsonObject();
        user.addProperty("id", m.userId);
        user.addProperty("name", m.name);
        o.add("user", user);
        return o;
    }

    /** A conversation as the member viewerVn (or a non-member looking at a group) sees it. */
    JsonObject chat(Conversation c, Vn viewerVn) {
        Account viewer = owner(viewerVn);
        Member me = c.members.get(viewerVn.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("type", c.type);
        o.addProperty("conversation_chat_key", c.key);
        o.addProperty("updated_at", c.updatedAt);
        o.addProperty("visibility", me == null || !me.hidden);
        o.addProperty("is_admin", me != null && me.admin);
        o.addProperty("is_mute", me != null && me.mute);
        o.addProperty("unseen_message_count", me == null ? 0 : me.unseen);
        JsonArray numbers = new JsonArray();
        JsonArray info = new JsonArray();
        Vn peer = null;
        for (Member m : c.members.values()) {
            Vn vn = vns.get(m.vnId);
            JsonObject n = number(vn, viewer);
            n.addProperty("is_admin", m.admin);
            info.add(n);
            if (c.type != 1 || vn.id != viewerVn.id) {
                numbers.add(n);
            }
            if (c.type == 1 && vn.id != viewerVn.id) {
                peer = vn;
            }
        }
        o.add("numbers", numbers);
        o.add("info", info);
        if (c.type == 1 && peer != null) {
            JsonObject user = userSummary(peer, viewer);
            o.add("user", user);
            String nick = toStr(user.get("nick_name"));
            o.addProperty("name", nick != null ? nick : owner(peer).name);
        } else {
            o.addProperty("name", c.name);
        }
        if (c.type == 2) {
            o.addProperty("link", groupLink(c));
            o.addProperty("unique_key", c.link);
            o.add("icon", groupIcon(c));
        }
        List<Message> visible = me == null ? Collections.<Message>emptyList() : visibleMessages(c, me, viewer);
        o.add("messages", visible.isEmpty() ? new JsonObject() : message(visible.get(visible.size() - 1)));
        return o;
    }
}
