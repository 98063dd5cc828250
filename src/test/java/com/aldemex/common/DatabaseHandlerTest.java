package com.aldemex.common;

import com.aldemex.model.Call;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Message;
import com.aldemex.model.User;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local store as its callers use it: contacts, chats with unread counts, messages, calls. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private DatabaseHandler db;
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    private Contact contact(int id, int vnId, String name) {
        return gson.fromJson("{id:" + id + ",nick_name:'nick" + id + "',number:{id:" + vnId + ",number:'1000000" + id
                + "',chat_key:'vn#" + vnId + "-ab',user:{id:" + (100 + id) + ",name:'" + name + "',email:'" + name
                + "@x.org'}}}", Contact.class);
    }

    private Chat chat(int id, long updatedAt, int unseen) {
        return gson.fromJson("{id:" + id + ",type:1,updated_at:" + updatedAt + ",unseen_message_count:" + unseen
                + ",conversation_chat_key:'cv@" + id + "-x',messages:{message:'hi " + id + "',type:1},"
                + "numbers:[{id:7,number:'10000007',chat_key:'vn#7-ab',user:{id:107,name:'Peer'}}]}", Chat.class);
    }

    @Test
    public void contactsAreKeptSortedByNameAndDeletedByVirtualNumber() {
        db.addUser(contact(1, 11, "zed"));
        db.addUser(contact(2, 12, "Anna"));
        List<User> users = db.getAllUsers();
        assertEquals(2, users.size());
        assertEquals("Anna", users.get(0).getName());
        assertEquals(102, users.get(0).getId());
        assertEquals(12, users.get(0).getVirtual_no_id());
        assertEquals("nick2", users.get(0).getNick_name());
        assertEquals("vn#12-ab", users.get(0).getChat_key());
        Contact zed = contact(1, 11, "zed");
        db.updateUser(zed, null);
        assertEquals(1, db.updateUserNickName(zed));

        db.deleteUser(12);
        assertEquals(1, db.getUserCount());
        assertEquals("zed", db.getAllUsers().get(0).getName());
    }

    @Test
    public void chatsComeNewestFirstWithTheirUnreadCounts() {
        db.addChat(chat(1, 1000L, 2));
        db.addChat(chat(2, 2000L, 0));
        List<Chat> chats = db.getAllChats();
        assertEquals(2, chats.get(0).getId());
        assertEquals("Peer", chats.get(1).getUser().getName());
        assertEquals("cv@1-x", chats.get(1).getConversation_chat_key());

        Message message = new Message();
        message.setMessage("new");
        message.setType(1);
        db.updateChatMessage(message, "3000", 1, true);
        assertEquals(3, db.getMsgCount(1));
        assertEquals(1, db.getAllChats().get(0).getId());
        assertEquals("new", db.getAllChats().get(0).getMessage());

        assertEquals(1, db.getUserChatId(107));
        assertEquals(0, db.getMsgCount(1));
        assertEquals(0, db.getMsgCount(99));
    }

    @Test
    public void messagesAreKeptPerConversation() {
        for (int i = 0; i < 3; i++) {
            Message message = new Message();
            message.setMessage("m" + i);
            message.setType(1);
            message.setCreated_at(1000L + i);
            message.setUser(new User(5 + i, "u", "1"));
            db.addChatMessage(message, i < 2 ? 1 : 2);
        }
        List<Message> messages = db.getMessagesByConversationId(1);
        assertEquals(2, messages.size());
        assertEquals(6, messages.get(1).getUser().getId());
        assertEquals(1001L, messages.get(1).getCreated_at());
        db.deleteDataInMessagesTable(1);
        assertTrue(db.getMessagesByConversationId(1).isEmpty());
        assertEquals(1, db.getMessagesByConversationId(2).size());
    }

    @Test
    public void missedCallsAreCountedUntilCleared() {
        db.addCall(call(1, 1, 1000L));
        db.addCall(call(0, 0, 2000L));
        db.addCall(call(1, 1, 3000L));
        assertEquals(2, db.getMissCallCount());
        List<Call> calls = db.getAllCalls();
        assertEquals(3000L, calls.get(0).getInitiated_at());
        assertEquals("10000009", calls.get(0).getUser().getVirtual_no());

        db.clearCallNotifications();
        assertEquals(0, db.getMissCallCount());
        db.deleteCalls(Arrays.asList(calls.get(0).getId()));
        assertEquals(2, db.getAllCalls().size());
        db.deleteCallsByVirtualNumber("10000009");
        assertTrue(db.getAllCalls().isEmpty());
    }

    private Call call(int status, int notify, long at) {
        return gson.fromJson("{initiated_at:" + at + ",type:0,status:" + status + ",duration:0,notify:" + notify
                + ",user:{id:109,name:'Caller',virtual_no:'10000009',virtual_no_id:9,chat_key:'vn#9-ab'}}", Call.class);
    }
}
