/*
 * Keeps the app's contacts, chats, chat messages and calls in one local SQLite database, mapping
 * model objects to rows and back. Writers fill ContentValues from model getters and mostly insert
 * with CONFLICT_REPLACE on the primary key. Readers rebuild models by column position, so the
 * column order in onCreate is part of the contract. Every method works on the single database
 * instance that SQLiteOpenHelper caches; many close it after use, and the next get call reopens
 * it, which makes call order matter. Chat participants and info are stored as Gson JSON text,
 * unread counts live in chats.msg_count, and pending call alerts in calls.notification.
 */
package com.aldemex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldemex.model.Call;
import com.aldemex.model.Chat;
import com.aldemex.model.Contact;
import com.aldemex.model.Message;
import com.aldemex.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance of the open helper serves all four tables; the database file is opened lazily by
 * the first getReadableDatabase or getWritableDatabase call, not by the constructor.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// DatabaseName
	private static final String DATABASE_NAME = "my2ndno";

	// Contacts table name
	private static final String TABLE_CONTACTS = "contacts";

	// Calls table name
	private static final String TABLE_CALLS = "calls";

	/**
	 * Rows here point at chats.id through conversation_id, and each chat can own many message
	 * rows.
	 */
	private static final String TABLE_CHAT_MESSAGES = "chat_messages";

	// Chat table name
	private static final String TABLE_CHATS = "chats";

	// CHATS Columns names
	private static final String KEY_CHAT_MSG = "message";
	private static final String KEY_SENDER_ID = "sender_id";
	private static final String KEY_TYPE = "type";
	/**
	 * Column name used only in chat_messages, where it holds the id of the owning chats row.
	 */
	private static final String KEY_CHAT_ID = "conversation_id";
	private static final String KEY_CHAT_CREATED_AT = "created_at";
	private static final String KEY_CHAT_UPDATED_AT = "updated_at";
	private static final String KEY_CHAT_TYPE = "chat_type";
	private static final String KEY_CHAT_STATUS = "chat_status";
	/**
	 * Holds the Gson JSON of the chat's participant list, and KEY_INFO below holds the JSON of the
	 * chat info.
	 */
	private static final String KEY_NUMBERS = "numbers";
	private static final String KEY_INFO = "info";
	/**
	 * Unread counter for a chat: updateChatMessage raises it by one, and deleteMsgCount or
	 * getUserChatId sets it back to 0.
	 */
	private static final String KEY_MSG_COUNT = "msg_count";
	private static final String KEY_ADMIN = "is_admin";
	private static final String KEY_LINK = "link";
	private static final String KEY_MSG_TYPE = "msg_type";
	private static final String KEY_MEDIA_URI = "media_uri";

	// Contacts Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_NICK_NAME = "nick_name";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_VIRTUAL_NUMBER_ID = "virtual_no_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PHONE_NO = "mobile";
	private static final String KEY_VIRTUAL_NUMBER = "virtual_no";
	private static final String KEY_AVATAR = "avatar";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_CHAT_KEY = "chat_key";
	private static final String KEY_CONVERSATION_KEY = "conversation_key";
	private static final String KEY_IS_CONTACT = "is_contact";

	// Calls Columns names
	private static final String KEY_CALL_INITIATED_AT = "initiated_at";
	private static final String KEY_STATUS = "status";
	private static final String KEY_DURATION = "duration";
	/**
	 * A call row with 1 here counts toward getMissCallCount until clearCallNotifications turns it
	 * to 0.
	 */
	private static final String KEY_IS_NOTIFY = "notification";
	private static final String KEY_MSG_OBJ = "msg_obj";
	private static final String KEY_MUTE = " is_mute";

	/**
	 * Passing a null CursorFactory makes SQLite use its default cursors.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Contacts column positions: 0 id, 1 virtual_no_id, 2 name, 3 mobile, 4 virtual_no, 5
		// avatar, 6 email, 7 chat_key, 8 nick_name, 9 user_id. getAllUsers reads by these indexes.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_VIRTUAL_NUMBER_ID + " INTEGER," + KEY_NAME + " TEXT," + KEY_PHONE_NO + " TEXT," + KEY_VIRTUAL_NUMBER + " TEXT," + KEY_AVATAR + " BLOB," + KEY_EMAIL + " TEXT," + KEY_CHAT_KEY + " TEXT," + KEY_NICK_NAME + " TEXT," + KEY_USER_ID + " INTEGER" + ");";

		// Chats column positions run from 0 id and 1 updated_at through 14 chat_type, 16 numbers,
		// 17 info, 18 msg_count, 19 is_admin, 20 link and 21 msg_type. getAllChats depends on this
		// exact order, so a new column belongs at the end.
		String CREATE_CHATS_TABLE = "CREATE TABLE " + TABLE_CHATS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CHAT_UPDATED_AT + " INTEGER," + KEY_USER_ID + " INTEGER," + KEY_CHAT_MSG + " TEXT," + KEY_VIRTUAL_NUMBER_ID + " INTEGER," + KEY_NAME + " TEXT," + KEY_PHONE_NO + " TEXT," + KEY_VIRTUAL_NUMBER + " TEXT," + KEY_AVATAR + " BLOB," + KEY_CHAT_KEY + " TEXT," + KEY_CONVERSATION_KEY + " TEXT," + KEY_EMAIL + " TEXT," + KEY_IS_CONTACT + " INTEGER," + KEY_TYPE + " INTEGER," + KEY_CHAT_TYPE + " INTEGER," + KEY_CHAT_STATUS + " INTEGER," + KEY_NUMBERS + " TEXT," + KEY_INFO + " TEXT," + KEY_MSG_COUNT + " INTEGER," + KEY_ADMIN + " INTEGER," + KEY_LINK + " TEXT," + KEY_MSG_TYPE + " TEXT" + ", FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_CONTACTS + "(" + KEY_ID + ")" + ");";

		// Message positions are 0 id, 1 conversation_id, 2 sender_id, 3 created_at, 4 message, 5
		// media_uri and 6 type. The AUTOINCREMENT id is assigned by SQLite because addChatMessage
		// never sets it.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_CHAT_MESSAGES + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CHAT_ID + " INTEGER," + KEY_SENDER_ID + " INTEGER," + KEY_CHAT_CREATED_AT + " INTEGER," + KEY_CHAT_MSG + " TEXT," + KEY_MEDIA_URI + " TEXT," + KEY_TYPE + " INTEGER" + ", FOREIGN KEY (" + KEY_CHAT_ID + ") REFERENCES " + TABLE_CHATS + "(" + KEY_ID + ")" + ");";

		// Call positions are 0 id, 1 initiated_at, 2 type, 3 status, 4 duration, 5 user_id, 6
		// virtual_no_id, 7 name, 8 mobile, 9 virtual_no, 10 avatar, 11 chat_key, 12
		// conversation_key, 13 email, 14 is_contact and 15 notification.
		String CREATE_CALLS_TABLE = "CREATE TABLE " + TABLE_CALLS + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_CALL_INITIATED_AT + " INTEGER," + KEY_TYPE + " INTEGER," + KEY_STATUS + " INTEGER," + KEY_DURATION + " INTEGER," + KEY_USER_ID + " INTEGER," + KEY_VIRTUAL_NUMBER_ID + " INTEGER," + KEY_NAME + " TEXT," + KEY_PHONE_NO + " TEXT," + KEY_VIRTUAL_NUMBER + " TEXT," + KEY_AVATAR + " BLOB," + KEY_CHAT_KEY + " TEXT," + KEY_CONVERSATION_KEY + " TEXT," + KEY_EMAIL + " TEXT," + KEY_IS_CONTACT + " INTEGER," + KEY_IS_NOTIFY + " INTEGER" + ", FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_CONTACTS + "(" + KEY_ID + ")" + ");";

		// Contacts and chats are created before the tables whose foreign keys reference them.
		db.execSQL(CREATE_CONTACTS_TABLE);
		db.execSQL(CREATE_CHATS_TABLE);
		db.execSQL(CREATE_MESSAGES_TABLE);
		db.execSQL(CREATE_CALLS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);

		// Create tables again
		onCreate(db);
	}
	
	/**
	 * Passing the same version twice makes no schema change, but onUpgrade drops and recreates all
	 * four tables regardless, so this erases every stored contact, chat, message and call.
	 */
	public void resetDB(){
        // Drop all tables and create them again
		onUpgrade(this.getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding new contact
	public void addUser(Contact contact) {
		// The row key is the contact id, so adding an existing id replaces the whole row. Because
		// this overload never puts an avatar, a replaced row loses any stored image. The nested
		// getNumber().getUser() objects must be non-null.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, contact.getId()); // Contact ID
		values.put(KEY_NICK_NAME, contact.getNick_name());
		values.put(KEY_USER_ID, contact.getNumber().getUser().getId());
		values.put(KEY_NAME, contact.getNumber().getUser().getName()); // Contact Name
		values.put(KEY_VIRTUAL_NUMBER, contact.getNumber().getNumber()); // Contact virtual Phone
		values.put(KEY_PHONE_NO, contact.getNumber().getUser().getMobile_number()); // Contact real number
		values.put(KEY_VIRTUAL_NUMBER_ID, contact.getNumber().getId());
		values.put(KEY_EMAIL, contact.getNumber().getUser().getEmail());
		values.put(KEY_CHAT_KEY, contact.getNumber().getChat_key());

		// Inserting Row
		db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection
	}

	// Adding new contact
	public void addUser(Contact contact, byte[] byteArray) {
		// Same mapping as the overload above, plus the avatar bytes, so a replaced row keeps an
		// image only when one is passed here.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, contact.getId()); // Contact ID
		values.put(KEY_NICK_NAME, contact.getNick_name());
		values.put(KEY_USER_ID, contact.getNumber().getUser().getId());
		values.put(KEY_NAME, contact.getNumber().getUser().getName()); // Contact Name
		values.put(KEY_PHONE_NO, contact.getNumber().getUser().getMobile_number()); // Contact real number
		values.put(KEY_VIRTUAL_NUMBER_ID, contact.getNumber().getId());
		values.put(KEY_VIRTUAL_NUMBER, contact.getNumber().getNumber()); // Contact virtual Phone
		values.put(KEY_CHAT_KEY, contact.getNumber().getChat_key());
		values.put(KEY_EMAIL, contact.getNumber().getUser().getEmail());
		values.put(KEY_AVATAR, byteArray);

		// Inserting Row
		db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection
	}

	// Adding new chat
	public void addChat(Chat chat, byte[] byteArray) {
		// Any exception, e.g. from a type 1 chat with an empty numbers list or from null messages,
		// reaches the caller as in the overload without an avatar; the chat is not saved.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, chat.getId()); // Chat id
		values.put(KEY_CHAT_TYPE, chat.getType());
		values.put(KEY_CHAT_STATUS, chat.getStatus());
		values.put(KEY_CHAT_UPDATED_AT, chat.getUpdated_at()); // Chat time
		values.put(KEY_CONVERSATION_KEY, chat.getConversation_chat_key()); // Chat key
		// Participants and info are serialised with Gson so a list fits in one TEXT column;
		// getAllChats parses them back with a TypeToken.
		values.put(KEY_NUMBERS, new Gson().toJson(chat.getNumbers())); // Chat participants
		values.put(KEY_INFO, new Gson().toJson(chat.getInfo())); // Chat info
		values.put(KEY_CHAT_MSG, chat.getMessages().getMessage()); // Chat message
		values.put(KEY_TYPE, chat.getMessages().getType()); // Chat message type
		values.put(KEY_AVATAR, byteArray);
		values.put(KEY_MSG_COUNT, chat.getUnseenMessageCount());
		values.put(KEY_MSG_TYPE, chat.getMessages().getType());
		// For type 1 the identity columns come from the first participant, which lets
		// getUserChatId find the chat by user_id and changeIsContact match it by virtual_no. Type
		// 2 stores a name, a link and the admin flag as 1 or 0. Any other type is named by the
		// chat, or "Broadcast List" when its name is null.
		if (chat.getType() == 1) {
			values.put(KEY_USER_ID, chat.getNumbers().get(0).getUser().getId()); // User ID
			values.put(KEY_NAME, chat.getNumbers().get(0).getUser().getName()); // User Name
			values.put(KEY_VIRTUAL_NUMBER_ID, chat.getNumbers().get(0).getId()); // User virtual number id
			values.put(KEY_VIRTUAL_NUMBER, chat.getNumbers().get(0).getNumber()); // User virtual number
			values.put(KEY_CHAT_KEY, chat.getNumbers().get(0).getChat_key()); // Chat key
			values.put(KEY_IS_CONTACT, chat.getNumbers().get(0).getUser().getIsContact());
		} else if (chat.getType() == 2) {
			values.put(KEY_NAME, chat.getName());
			values.put(KEY_LINK, chat.getLink());
			if (chat.isAdmin()) {
				values.put(KEY_ADMIN, 1);
			} else {
				values.put(KEY_ADMIN, 0);
			}
		} else {
			// A null name is replaced here so that getAllChats always has a label to read back
			// from column 5 for these rows.
			if (chat.getName() == null) {
				values.put(KEY_NAME, "Broadcast List");
			} else {
				values.put(KEY_NAME, chat.getName());
			}
		}

		// Inserting Row
		db.insertWithOnConflict(TABLE_CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

		db.close(); // Closing database connection
	}

	/**
	 * Same mapping as the avatar overload. CONFLICT_REPLACE rewrites the whole row, so re-adding a
	 * chat through this overload clears its stored avatar, admin-free columns and any value not
	 * set here.
	 */
	public void addChat(Chat chat) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, chat.getId()); // Chat id
		values.put(KEY_CHAT_TYPE, chat.getType());
		values.put(KEY_CHAT_STATUS, chat.getStatus());
		values.put(KEY_CHAT_UPDATED_AT, chat.getUpdated_at()); // Chat time
		values.put(KEY_CONVERSATION_KEY, chat.getConversation_chat_key()); // Chat key
		values.put(KEY_NUMBERS, new Gson().toJson(chat.getNumbers())); // Chat participants
		values.put(KEY_INFO, new Gson().toJson(chat.getInfo())); // Chat info
		values.put(KEY_CHAT_MSG, chat.getMessages().getMessage()); // Chat message
		values.put(KEY_TYPE, chat.getMessages().getType()); // Chat message type
		values.put(KEY_MSG_COUNT, chat.getUnseenMessageCount());
		values.put(KEY_MSG_TYPE, chat.getMessages().getType());
		if (chat.getType() == 1) {
			values.put(KEY_USER_ID, chat.getNumbers().get(0).getUser().getId()); // User ID
			values.put(KEY_NAME, chat.getNumbers().get(0).getUser().getName()); // User Name
			values.put(KEY_VIRTUAL_NUMBER_ID, chat.getNumbers().get(0).getId()); // User virtual number id
			values.put(KEY_VIRTUAL_NUMBER, chat.getNumbers().get(0).getNumber()); // User virtual number
			values.put(KEY_CHAT_KEY, chat.getNumbers().get(0).getChat_key()); // Chat key
			values.put(KEY_IS_CONTACT, chat.getNumbers().get(0).getUser().getIsContact());
		} else if (chat.getType() == 2) {
			values.put(KEY_NAME, chat.getName());
			values.put(KEY_LINK, chat.getLink());
			if (chat.isAdmin()) {
				values.put(KEY_ADMIN, 1);
			} else {
				values.put(KEY_ADMIN, 0);
			}
		} else {
			if (chat.getName() == null) {
				values.put(KEY_NAME, "Broadcast List");
			} else {
				values.put(KEY_NAME, chat.getName());
			}
		}
		// Inserting Row
		db.insertWithOnConflict(TABLE_CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection
	}

	// Add new Message
	public void addChatMessage(Message message, int chat_id) {
		// No id is put, so every call appends a new message row and REPLACE never applies. The
		// sender must carry a User object.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CHAT_ID, chat_id); // chat id of chat
		values.put(KEY_SENDER_ID, message.getUser().getId()); // message sender id
		values.put(KEY_CHAT_CREATED_AT, message.getCreated_at()); // message creation time
		values.put(KEY_CHAT_MSG, message.getMessage()); // message
		values.put(KEY_TYPE, message.getType()); // message type
		// Inserting Row
		db.insertWithOnConflict(TABLE_CHAT_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection

	}

	// Add new call
	public void addCall(Call call) {
		// Each call becomes a new row with an AUTOINCREMENT id, since no id is supplied. Recipient
		// details are copied into the row, so later contact changes are not reflected here, except
		// is_contact through changeIsContact.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CALL_INITIATED_AT, call.getInitiated_at()); // Call time
		values.put(KEY_TYPE, call.getType()); // Call type
		values.put(KEY_STATUS, call.getStatus()); // Call status
		values.put(KEY_DURATION, call.getDuration());

		values.put(KEY_USER_ID, call.getUser().getId()); // recipient ID
		values.put(KEY_NAME, call.getUser().getName()); // Recipient Name
		values.put(KEY_VIRTUAL_NUMBER_ID, call.getUser().getVirtual_no_id()); // Recipient virtual number id
		values.put(KEY_VIRTUAL_NUMBER, call.getUser().getVirtual_no()); // Recipient virtual number
		values.put(KEY_CHAT_KEY, call.getUser().getChat_key()); // Chat key
		values.put(KEY_CONVERSATION_KEY, call.getUser().getConversation_key());
		values.put(KEY_IS_CONTACT, call.getUser().getIsContact());
		values.put(KEY_IS_NOTIFY, call.getNotify());
		// Inserting Row
		db.insertWithOnConflict(TABLE_CALLS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close(); // Closing database connection
	}

	// Getting single contact
	User getUser(int id) {
		// The id must exist: with no matching row, the cursor stays before the first row and
		// reading it throws. Only columns 0 to 2 (id, virtual_no_id, name) reach the User.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID, KEY_VIRTUAL_NUMBER_ID, KEY_NAME, KEY_PHONE_NO, KEY_VIRTUAL_NUMBER }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		User user = new User(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
				cursor.getString(2));
		// return contact
		return user;
	}

	// Get all contacts
	public List<User> getAllUsers() {
		// Rows come back ordered by name, ignoring case, so "adam" sorts before "Bob". The id set
		// on each User is the stored user_id, not the contact row id.
		List<User> userList = new ArrayList<User>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " ORDER BY " + KEY_NAME + " COLLATE NOCASE;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				User user = new User();
				// parseInt needs user_id and virtual_no_id to be non-null; a contact saved with a
				// null in either makes this loop throw.
				user.setId(Integer.parseInt(cursor.getString(9))); // user id
				user.setNick_name(cursor.getString(8));
				user.setVirtual_no_id(Integer.parseInt(cursor.getString(1)));
				user.setName(cursor.getString(2)); // Name
				user.setMobile_number(cursor.getString(3));
				user.setVirtual_no(cursor.getString(4));
				user.setImage(cursor.getBlob(5)); // blob
				user.setEmail(cursor.getString(6)); // Email
				user.setChat_key(cursor.getString(7)); // Chat Key

				// Adding contact to list
				userList.add(user);
			} while (cursor.moveToNext());
		}

		db.close();
		// return contact list
		return userList;
	}

	// Get all chats
	public List<Chat> getAllChats() {
		// Chats come back newest first by updated_at, which updateChatMessage refreshes, so an
		// updated chat moves to the top of the list.
		List<Chat> chatList = new ArrayList<Chat>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_CHATS + " ORDER BY " + KEY_CHAT_UPDATED_AT + " DESC;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Chat chat = new Chat();
				// Every field is read by its position from CREATE_CHATS_TABLE, for example index
				// 14 is chat_type and 18 is msg_count.
				chat.setId(Integer.parseInt(cursor.getString(0))); // Chat id
				chat.setUpdated_at(cursor.getString(1)); // Chat time
				chat.setMessage(cursor.getString(3)); // Chat message
				chat.setConversation_chat_key(cursor.getString(10));
				chat.setType(cursor.getInt(14)); // Chat type
				chat.setStatus(cursor.getInt(15));
				// The numbers JSON written by addChat is turned back into a List of Number. A NULL
				// column gives a null list, because Gson returns null for null input.
				Type numbersType = new TypeToken<List<com.aldemex.model.Number>>() {
				}.getType();
				chat.setNumbers(new Gson().fromJson(cursor.getString(16), numbersType));
				// Info is decoded with the same List of Number type as the participants.
				Type infoType = new TypeToken<List<com.aldemex.model.Number>>() {
				}.getType();
				chat.setInfo(new Gson().fromJson(cursor.getString(17), infoType));
				chat.setUnseenMessageCount(cursor.getInt(18));
				chat.setMsg_type(cursor.getInt(21));

				User user = new User();

				// Only type 1 rows have user_id and virtual_no_id filled by addChat, so only this
				// branch parses them; they would be null for other types.
				if (chat.getType() == 1) {
					user.setId(Integer.parseInt(cursor.getString(2))); // User id
					user.setVirtual_no_id(Integer.parseInt(cursor.getString(4)));
					user.setName(cursor.getString(5)); // User name
					user.setVirtual_no(cursor.getString(7)); // Virtual Number
					user.setImage(cursor.getBlob(8)); // Chat Image
					user.setChat_key(cursor.getString(9));
					user.setEmail(cursor.getString(11));
					user.setIsContact(cursor.getInt(12));
				} else if (chat.getType() == 2) {
					// The admin flag is set only when column 19 holds 1; otherwise setAdmin is not
					// called and the Chat keeps its default.
					chat.setName(cursor.getString(5));
					chat.setLink(cursor.getString(20));
					user.setImage(cursor.getBlob(8)); // Chat Image
					if (cursor.getInt(19) == 1) {
						chat.setAdmin(true);
					}
				} else {
					chat.setName(cursor.getString(5));
				}

				// Every row, whatever its type, gets the conversation key on the attached User as
				// well as on the Chat itself.
				user.setConversation_key(cursor.getString(10));

				chat.setUser(user);

				// Adding chat to list
				chatList.add(chat);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		// return chat list
		return chatList;
	}

	// Get all calls
	public List<Call> getAllCalls() {
		// Calls come back newest first by initiated_at. Columns 0 to 5 are parsed from text, so
		// id, time, type, status, duration and user_id must be non-null in every row.
		List<Call> callList = new ArrayList<Call>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_CALLS + " ORDER BY " + KEY_CALL_INITIATED_AT + " DESC;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Call call = new Call();
				call.setId(Integer.parseInt(cursor.getString(0))); // ID

				call.setInitiated_at(Long.parseLong(cursor.getString(1))); // Call time
				call.setType(Integer.parseInt(cursor.getString(2))); // Call Type
				call.setStatus(Integer.parseInt(cursor.getString(3))); // Call Status
				call.setDuration(Long.parseLong(cursor.getString(4)));

				// Set user object
				User user = new User();
				user.setId(Integer.parseInt(cursor.getString(5)));
				user.setName(cursor.getString(7)); // User name
				user.setVirtual_no(cursor.getString(9)); // User number
				user.setVirtual_no_id(cursor.getInt(6));
				user.setImage(cursor.getBlob(10)); // Chat Image
				user.setChat_key(cursor.getString(11));
				user.setConversation_key(cursor.getString(12));
				user.setIsContact(cursor.getInt(14));
				user.setEmail(cursor.getString(13));

				call.setUser(user);

				// Adding call to list
				callList.add(call);
			} while (cursor.moveToNext());
		}

		db.close();
		// return call list
		return callList;
	}

	// Updating User
	public int updateUser(Contact contact, byte[] byteArray) {
		// Only user_id, name, mobile and avatar change; nick name, virtual number and chat key
		// keep their stored values. The return value is the number of rows updated, 0 when the
		// contact id is not stored, and no row is inserted then.
		Log.d("updateContact", "ssds");
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, contact.getNumber().getUser().getId());
		values.put(KEY_NAME, contact.getNumber().getUser().getName()); // Contact Name
		values.put(KEY_PHONE_NO, contact.getNumber().getUser().getMobile_number()); // Contact Phone
		values.put(KEY_AVATAR, byteArray);

		// updating row
		return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?", new String[] { String.valueOf(contact.getId()) });
	}

	/**
	 * Touches only the nick name of the row with this contact id and returns 1 or 0 rows updated.
	 */
	public int updateUserNickName(Contact contact) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NICK_NAME, contact.getNick_name()); // Contact nick name

		// updating row
		return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?", new String[] { String.valueOf(contact.getId()) });
	}

	// Deleting contacts by virtual number id
	public void deleteUser(int userNo) {
		// Matches on virtual_no_id rather than the row id, so every contact row sharing that
		// virtual number id is removed, the same effect as deleteUserByVirtualNo.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CONTACTS, KEY_VIRTUAL_NUMBER_ID + " = ?", new String[] { String.valueOf(userNo) });
		db.close();
	}

	// Getting contacts Count
	public int getUserCount() {
		// The count comes from fetching every contact row and asking the cursor how many there
		// are.
		String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	// Updating conversation key
	public int updateUserConversationKey(Chat chat) {
		// Only the conversation key of the chat row with this id changes; the return value is the
		// number of rows updated.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CONVERSATION_KEY, chat.getConversation_chat_key()); // Conversation key

		// updating row
		return db.update(TABLE_CHATS, values, KEY_ID + " = ?", new String[] { String.valueOf(chat.getId()) });
	}

	// user chat id, resets its unread count when found
	public int getUserChatId(int user_id) {
		// Looks up the chat whose user_id matches, which only type 1 chats fill in. When several
		// rows match, the first row the cursor returns is used.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_CHATS, new String[] { KEY_ID, KEY_CHAT_UPDATED_AT, KEY_USER_ID, KEY_CHAT_MSG }, KEY_USER_ID + "=?", new String[] { String.valueOf(user_id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int chatId;
		try {
			// With no match, reading the empty cursor throws and the id becomes 0, so 0 means no
			// chat found.
			chatId = Integer.parseInt(cursor.getString(0));
		} catch (Exception e) {
			chatId = 0;
		}
		cursor.close();
		db.close();

		// Opening the chat clears its unread count: a chat 42 with 5 unread returns 42 and leaves
		// msg_count at 0. The reset runs after db.close because deleteMsgCount takes its own
		// writable handle.
		if (chatId != 0) {
			deleteMsgCount(chatId);
		}

		return chatId;
	}

	// Updating chat message
	public int updateChatMessage(Message message, String updated_at, int chatId, boolean incrementUnread) {
		// This read happens before the writable handle is taken because getMsgCount closes the
		// shared database. Closing it after the handle was taken would leave db closed for the
		// update. With incrementUnread true the count goes up by one, e.g. 3 becomes 4. Else it is
		// reset to 0. A missing chat reads as 0 and the update then matches no row, returning 0.
		int old_count = getMsgCount(chatId);
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CHAT_MSG, message.getMessage());
		// The timestamp arrives as text and is stored as given. getAllChats sorts on this column,
		// so its format decides the chat order.
		values.put(KEY_CHAT_UPDATED_AT, updated_at);
		values.put(KEY_MSG_TYPE, message.getType());

		if (incrementUnread) {
			values.put(KEY_MSG_COUNT, old_count + 1);
		} else {
			values.put(KEY_MSG_COUNT, 0);
		}
		// updating row
		return db.update(TABLE_CHATS, values, KEY_ID + " = ?", new String[] { String.valueOf(chatId) });
	}

	// Search a contact
	public User searchContact(String user_name) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The name is wrapped as %name%, so "an" matches "Dan" and "Anna"; SQLite LIKE ignores
		// ASCII case. A % or _ inside the argument acts as a wildcard. Only the first matching row
		// is used, and with none, reading the cursor throws.
		Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID, KEY_VIRTUAL_NUMBER_ID, KEY_NAME, KEY_PHONE_NO, KEY_VIRTUAL_NUMBER }, KEY_NAME + " like ?", new String[] { "%" + user_name + "%" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		User user = new User(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
				cursor.getString(2));
		// return contact
		return user;
	}

	// get messages
	public List<Message> getMessagesById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query(TABLE_CHATS, new String[] { KEY_ID, KEY_CHAT_UPDATED_AT, KEY_USER_ID, KEY_CHAT_MSG }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		List<Message> messages = new ArrayList<Message>();
		// Any failure while reading the column or parsing the JSON is swallowed, and the empty
		// list created above is returned.
		try {
			String json = cursor.getString(4);
			Type type = new TypeToken<List<Message>>() {
			}.getType();
			messages = new Gson().fromJson(json, type);
		} catch (Exception e) {
		}

		db.close();
		// return messages
		return messages;
	}

	// Get all messages
	public List<Message> getMessagesByConversationId(int chat_id) {
		List<Message> messageList = new ArrayList<Message>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_CHAT_MESSAGES + " WHERE " + KEY_CHAT_ID + " ='" + chat_id + "'";

		// The chat id is an int joined into the SQL text, and no ORDER BY is given, so messages
		// come back in whatever order SQLite yields.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Message message = new Message();
				message.setId(Integer.parseInt(cursor.getString(0))); // message ID
				message.setCreated_at(cursor.getLong(3)); // Message time
				message.setMessage(cursor.getString(4)); // message text
				message.setType(cursor.getInt(6)); // Message Type

				User user = new User();
				// Only the sender id is restored on the User; sender_id must be non-null for
				// parseInt.
				user.setId(Integer.parseInt(cursor.getString(2)));

				message.setUser(user);

				// Adding message to list
				messageList.add(message);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		// return message list
		return messageList;
	}

	/**
	 * Removes every chat row but leaves chat_messages untouched; deleteDataInMessagesTable clears
	 * those per chat.
	 */
	public void deleteDataInChatTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CHATS, null, null);
		db.close();
	}

	/**
	 * Empties the contacts table; chats and calls keep their own copies of contact details.
	 */
	public void deleteDataInContactTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CONTACTS, null, null);
		db.close();
	}

	/**
	 * Removes only the messages whose conversation_id equals this chat id; the chat row itself
	 * stays.
	 */
	public void deleteDataInMessagesTable(int chat_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CHAT_MESSAGES, KEY_CHAT_ID + "=?", new String[] { Integer.toString(chat_id) });
		db.close();
	}

	public void changeIsContact(String virtual_no, boolean add) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (add) {
			values.put(KEY_IS_CONTACT, 1);
		} else {
			values.put(KEY_IS_CONTACT, 0);
		}
		// The flag is kept per row in chats and calls, matched by virtual number; the contacts
		// table has no is_contact column and is not changed.
		db.update(TABLE_CHATS, values, KEY_VIRTUAL_NUMBER + " = ?", new String[] { virtual_no });
		db.update(TABLE_CALLS, values, KEY_VIRTUAL_NUMBER + " = ?", new String[] { virtual_no });
	}

	/**
	 * Runs one delete per id on the same open handle, so ids with no matching row are simply
	 * skipped. Messages of the deleted chats remain in chat_messages.
	 */
	public void deleteChats(List<Integer> delete_list) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < delete_list.size(); i++) {
			// Deleting Row
			db.delete(TABLE_CHATS, KEY_ID + " = ?", new String[] { String.valueOf(delete_list.get(i)) });
		}
		db.close();
	}

	/**
	 * Deletes call rows one id at a time; an empty list leaves the table unchanged.
	 */
	public void deleteCalls(List<Integer> delete_list) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < delete_list.size(); i++) {
			// Deleting Row
			db.delete(TABLE_CALLS, KEY_ID + " = ?", new String[] { String.valueOf(delete_list.get(i)) });
		}
		db.close();
	}

	/**
	 * Empties the call log, which also brings getMissCallCount down to 0.
	 */
	public void deleteDataInCallTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CALLS, null, null);
		db.close();
	}

	/**
	 * Matches rows on virtual_no_id, so every contact stored under that virtual number id is
	 * removed.
	 */
	public void deleteUserByVirtualNo(int virtual_no_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CONTACTS, KEY_VIRTUAL_NUMBER_ID + " = ?", new String[] { String.valueOf(virtual_no_id) });
		db.close();
	}

	/**
	 * Removes every call row whose stored virtual number equals this text, exactly as stored.
	 */
	public void deleteCallsByVirtualNumber(String virtual_no) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CALLS, KEY_VIRTUAL_NUMBER + " = ?", new String[] { virtual_no });
		db.close();
	}

	// unread message count of a chat
	public int getMsgCount(int chatId) {
		// Returns 0 when the chat does not exist or its count is NULL, because reading the empty
		// cursor or parsing null then throws. Closing db here also closes the shared handle that
		// any caller already holds.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_CHATS, new String[] { KEY_MSG_COUNT }, KEY_ID + "=?", new String[] { String.valueOf(chatId) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int msgCount;
		try {
			msgCount = Integer.parseInt(cursor.getString(0));
		} catch (Exception e) {
			msgCount = 0;
		}
		cursor.close();
		db.close();
		return msgCount;
	}

	// Updating msg count
	public int deleteMsgCount(int chatId) {
		// Sets the unread count to 0 and returns the number of chat rows changed, 0 for an unknown
		// id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_MSG_COUNT, 0);

		// updating row
		return db.update(TABLE_CHATS, values, KEY_ID + " = ?", new String[] { String.valueOf(chatId) });
	}

	// delete call notifications
	public void clearCallNotifications() {
		// Turns every pending notification flag from 1 to 0 in one update, so getMissCallCount
		// returns 0 afterwards until a new call is added with notify set.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_IS_NOTIFY, 0);
		db.update(TABLE_CALLS, values, KEY_IS_NOTIFY + "= ?", new String[] { "1" });
		db.close();
	}

	// Get count of calls still flagged for notification
	public int getMissCallCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_CALLS, new String[] { KEY_IS_NOTIFY }, KEY_IS_NOTIFY + "=?", new String[] { String.valueOf(1) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		// The count is the number of call rows still flagged 1, not those that are missed by
		// status.
		int missCallCount = cursor.getCount();
		db.close(); // Closing database connection
		return missCallCount;
	}

	// update contact image
	public void updateContactImage(Contact contact, byte[] byteArray) {
		// Only the avatar of the contact with this id is replaced; a null array stores NULL.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_AVATAR, byteArray);

		// updating row
		db.update(TABLE_CONTACTS, values, KEY_ID + " = ?", new String[] { String.valueOf(contact.getId()) });
	}

	// update chat image
	public void updateChatImage(Chat chat, byte[] byteArray) {
		// Replaces only the chat's avatar; getAllChats exposes it on the chat's User for types 1
		// and 2.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_AVATAR, byteArray);

		// updating row
		db.update(TABLE_CHATS, values, KEY_ID + " = ?", new String[] { String.valueOf(chat.getId()) });
	}
}
