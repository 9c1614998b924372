/*
 * Stores the app's local data in one SQLite file with four tables: saved destinations with
 * coordinates, chat messages keyed by the other party's email, a conversation list, and add-friend
 * requests. SQLiteOpenHelper calls onCreate once, when the file is first opened, and onCreate runs
 * the four create methods. Every other method opens the database through getWritableDatabase and
 * runs a single insert, update, delete or query against one table. The exception is
 * queryAllConversation, which joins each conversation with its latest chat message. Callers pass
 * ContentValues and selection arguments straight through, and they own every returned Cursor and
 * must close it.
 */
package com.galratec.coway.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	/**
	 * The three names without an initializer are assigned in the constructor, and all four are
	 * fixed strings. The raw SQL in queryAllConversation spells out Conversation and ChatHistory
	 * literally, so renaming either table also means editing that query.
	 */
	private String DESTINATION_TABLE_NAME;			//目的地
	private String CHAT_HISTORY_TABLE_NAME ;	//聊天记录
	private String CONVERSATION_TABLE_NAME;	//会话列表
	private String ADDFRIENDS_TABLE_NAME = "AddFriends";	//添加请求
	public DataBaseHelper(Context context, String DBName) {
		// 数据库文件名
		super(context, DBName + ".db", null, DATABASE_VERSION);
		
		DESTINATION_TABLE_NAME = "destinationName";			//目的地
		CHAT_HISTORY_TABLE_NAME = "ChatHistory";	//聊天记录
		CONVERSATION_TABLE_NAME= "Conversation";	//会话列表
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// None of the tables refers to another, so the order of these four calls does not matter.
		onCreateDestination(db);
		createHistory(db);
		createConversation(db);
		createAddFriends( db);
	}
				//=========================目的地=======================================
	public void onCreateDestination(SQLiteDatabase db){
		// ON CONFLICT FAIL on each NOT NULL column makes an insert or update that leaves name or a
		// coordinate null abort with a constraint error. Latitude and longitude are stored as
		// text, not numbers.
		String sql = "CREATE TABLE IF NOT EXISTS[" + DESTINATION_TABLE_NAME
				+ "]([_id]INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "[name]VARCHAR(50) NOT NULL ON CONFLICT FAIL,"
				+ "[desLatitude]VARCHAR(20) NOT NULL ON CONFLICT FAIL,"
				+ "[desLongitude]VARCHAR(20) NOT NULL ON CONFLICT FAIL)";
		db.execSQL(sql);
		}
	public void insertDestination(ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(DESTINATION_TABLE_NAME, null, values);
	}
	/**
	 * Deletes every destination whose name equals whereArgs[0]; the array must supply exactly one
	 * value for the single placeholder.
	 */
	public void delectDestination(String[] whereArgs){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DESTINATION_TABLE_NAME, "name=?",whereArgs);
	}
	public void updateDestination(ContentValues values,String[] whereArgs){
		SQLiteDatabase db = getWritableDatabase();
		db.update(DESTINATION_TABLE_NAME, values, "name=?", whereArgs);
	}
	/**
	 * A null column list returns every column, including _id, for the rows whose name matches
	 * selectionArgs[0].
	 */
	public Cursor queryDestination( String[] selectionArgs){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(DESTINATION_TABLE_NAME, null, "name=?",selectionArgs,null, null, null);
	}
	/**
	 * Only the three data columns are returned, without _id, so this cursor cannot back a
	 * CursorAdapter, which requires an _id column.
	 */
	public Cursor queryAllDestination(){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(DESTINATION_TABLE_NAME, new String[]{"name","desLatitude","desLongitude"},
				null,null,null, null, null);
	}
			//=========================聊天记录=======================================
	public void createHistory(SQLiteDatabase db){
		// flag is a one-character text value, and date is text of up to 15 characters; all four
		// data columns are required.
		String sql = "CREATE TABLE IF NOT EXISTS[" + CHAT_HISTORY_TABLE_NAME
				+ "]([_id]INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "[otheremail]VARCHAR(40) NOT NULL ON CONFLICT FAIL,"
				+ "[date]VARCHAR(15) NOT NULL ON CONFLICT FAIL,"
				+ "[message]TEXT NOT NULL ON CONFLICT FAIL,"
				+ "[flag]VARCHAR(1) NOT NULL ON CONFLICT FAIL)";
		db.execSQL(sql);
	}
	//插入消息记录
	public void insertHistory(ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(CHAT_HISTORY_TABLE_NAME, null, values);
	}
	//删除同其他人的消息记录
	public void delectHistory(String[] whereArgs){
		SQLiteDatabase db = getWritableDatabase();
		// Removes the whole message history with one contact, the one whose email is whereArgs[0].
		db.delete(CHAT_HISTORY_TABLE_NAME, "otheremail=? ",whereArgs);
	}
	//获取全部与同其他人的消息记录
	public Cursor queryAllHistory( String[] selectionArgs){
		SQLiteDatabase db = getWritableDatabase();
		// There is no ORDER BY clause, so SQLite gives no guarantee about the order of the
		// messages returned.
		return db.query(CHAT_HISTORY_TABLE_NAME, new String[]{"date","message","flag"},
				"otheremail=?",selectionArgs,null, null, null);
	}
	//获取分页消息记录
	public Cursor queryHistoryByPage( String[] selectionArgs){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(CHAT_HISTORY_TABLE_NAME, new String[]{"date","message","flag"},
				"otheremail=? limit ?,?",selectionArgs,null, null, null);
	}
				//===================会话列表============================
	public void createConversation(SQLiteDatabase db) {
		// name and photo may be null; otheremail, flag and date are required.
		String sql = "CREATE TABLE IF NOT EXISTS[" + CONVERSATION_TABLE_NAME
				+ "]([_id]INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "[otheremail]VARCHAR(40) NOT NULL ON CONFLICT FAIL,"
				+ "[name]VARCHAR(10),"
				+ "[flag]VARCHAR(10) NOT NULL ON CONFLICT FAIL,"
				+ "[photo]BINARY,"
				+ "[date]VARCHAR(15) NOT NULL ON CONFLICT FAIL)";
		db.execSQL(sql);
	}
	//插入会话
	public void insertConversation(ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(CONVERSATION_TABLE_NAME, null, values);
	}
	//修改与其他人的会话
	public void updateConversation(ContentValues values,String[] whereArgs){
		SQLiteDatabase db = getWritableDatabase();
		db.update(CONVERSATION_TABLE_NAME, values, "otheremail=?", whereArgs);
	}
	//获取全部会话及其最后一条消息,通过时间排序
	public Cursor queryAllConversation(){
		SQLiteDatabase db = getWritableDatabase();
	    // For each conversation, the left join pairs it with that contact's messages, and the
	    // WHERE clause keeps only the message whose date matches the row with the highest _id for
	    // that email. For example, if the contact has messages with _id 3 and 7, the date of row 7
	    // is used. The NOT IN branch keeps conversations with no messages at all; for these,
	    // historydate and message come back null. The aliases let callers read columns by these
	    // names.
	    String sql="select Conversation.otheremail as otheremail ,"   //找出每个会话的最后一条消息记录
	                + "Conversation.name as name ,"   
	                + "Conversation.flag as flag ,"
	                + "Conversation.photo as photo ,"
	                + "Conversation.date as date ,"
	                + "ChatHistory.date as historydate, " 
	                + "ChatHistory.message as message "
	                + "from Conversation left outer join ChatHistory " 
	                + "on Conversation.otheremail=ChatHistory.otheremail " 
	                + "where ChatHistory.date = "
	                + "(select ChatHistory.date from ChatHistory where "
	                + "Conversation.otheremail=ChatHistory.otheremail order by ChatHistory._id desc limit 0,1) "
	                + "or Conversation.otheremail not in(select otheremail from ChatHistory)"   //没有消息记录的会话也列出
	                + "order by Conversation.date desc";
	    return db.rawQuery(sql, null);
		}
	//获取a与s的会话
	public Cursor queryConversation( String[] selectionArgs){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(CONVERSATION_TABLE_NAME, null,
				"otheremail=?",selectionArgs,null, null, null);
	}
	//删除a与s的会话
		public void delectConversation(String[] whereArgs){
			SQLiteDatabase db = getWritableDatabase();
			// Only the conversation row is removed; messages with that contact stay in ChatHistory
			// until delectHistory is called for the same email.
			db.delete(CONVERSATION_TABLE_NAME, "otheremail=? ",whereArgs);
		}
		//删除所有会话
		public void cleanAllConversation(){
			SQLiteDatabase db = getWritableDatabase();
			// Deletes all rows but keeps the table. Because of AUTOINCREMENT, SQLite keeps the
			// last _id it issued, so new rows do not reuse old ids.
			String sql = "delete from " + CONVERSATION_TABLE_NAME ;
			db.execSQL(sql);
		}
					//==========================添加请求===================================
				public void createAddFriends(SQLiteDatabase db){
					// Unlike the other tables, flag is an INTEGER here, and message is a required
					// column.
					String sql = "CREATE TABLE IF NOT EXISTS[" + ADDFRIENDS_TABLE_NAME
							+ "]([_id]INTEGER PRIMARY KEY AUTOINCREMENT," 
							+ "[otheremail]VARCHAR(40) NOT NULL ON CONFLICT FAIL,"
							+ "[name]VARCHAR(10),"
							+ "[flag]INTEGER NOT NULL ON CONFLICT FAIL,"
							+ "[message]VARCHAR(10) NOT NULL ON CONFLICT FAIL,"
							+ "[photo]BINARY,"
							+ "[date]VARCHAR(15) NOT NULL ON CONFLICT FAIL)";
					db.execSQL(sql);
				}
				//插入一条添加信息记录
				public void insertAddFriends(ContentValues values){
					SQLiteDatabase db = getWritableDatabase();
					db.insert(ADDFRIENDS_TABLE_NAME, null, values);
				}
				//获取a与s的添加朋友信息请求
				public Cursor queryAddFriends( String[] selectionArgs){
					SQLiteDatabase db = getWritableDatabase();
					return db.query(ADDFRIENDS_TABLE_NAME, new String[]{},
							"otheremail=?",selectionArgs,null, null, null);
				}
				//修改a与s的添加朋友记录
				public int updateAddFriends(ContentValues values,String[] whereArgs){
					SQLiteDatabase db = getWritableDatabase();
				// Returns the number of rows changed, which is 0 when no request from that email
				// exists; every request row from that email gets the same values.
				return db.update(ADDFRIENDS_TABLE_NAME, values,
								 "otheremail=?", whereArgs);
				}
				//获取所有的添加朋友信息请求
				public Cursor queryAllAddFriends( ){
					SQLiteDatabase db = getWritableDatabase();
					// Requests are listed newest first, but because date is stored as text, the
					// sort compares strings rather than times.
					return db.query(ADDFRIENDS_TABLE_NAME, new String[]
					                             {"_id","otheremail","name","flag","message","photo","date"},
												null,null,null, null, "date desc");
				}
				//获取最后一条添加朋友信息记录
				public Cursor queryAddFriendsLimit(){
					SQLiteDatabase db = getWritableDatabase();
				    // Returns at most one row, the request with the greatest date, or an empty
				    // cursor when the table has no rows.
				    String sql="select otheremail,name,flag,message,photo,date from "
				                + ADDFRIENDS_TABLE_NAME + " order by date desc limit 0,1";
				    return db.rawQuery(sql, null);
					}
				//删除a与s的添加朋友信息记录
				public void deleteAddFriend(String[] whereArgs){
					SQLiteDatabase db = getWritableDatabase();
					// Deletes by row id, not by email, so the caller passes the _id as a string,
					// for example {"5"}.
					db.delete(ADDFRIENDS_TABLE_NAME, "_id=?", whereArgs);
				}
				//删除所有的添加朋友信息记录
				public void cleanAllAddFriends(){
					SQLiteDatabase db = getWritableDatabase();
					String sql = "delete from " + ADDFRIENDS_TABLE_NAME ;
					db.execSQL(sql);
				}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This body runs only when the stored version differs from DATABASE_VERSION; raising that
		// constant makes Android call it with the old number. The three listed tables are dropped
		// with their data and then rebuilt by onCreate. Because onCreate uses CREATE TABLE IF NOT
		// EXISTS, AddFriends, which is not dropped here, keeps its existing schema and rows.
		if (oldVersion != DATABASE_VERSION) {
			// 先删后建
			db.execSQL("DROP TABLE IF EXISTS " + DESTINATION_TABLE_NAME );
			db.execSQL("DROP TABLE IF EXISTS " + CHAT_HISTORY_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CONVERSATION_TABLE_NAME);
			onCreate(db);
		}
	}
}
