/*
 * Opens the main SQLite database at version 1 through one shared helper bound to the application
 * context. onCreate builds the fixed tables, and it runs only when the database file is first
 * created. Each family of tables (messages, attachments, replies, members, instant messages,
 * notices, courses) shares one column list, so all tables in a family have the same layout. The
 * public static create methods use CREATE TABLE IF NOT EXISTS, so a table can be created by name
 * at any time and a repeat call does nothing.
 */
package cn.soldalix.groups.logic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 主数据库 MainV2.db：固定表在创建时建好，按群组或课程分的表由 MGProvider 在首次插入时建。
 */
public final class DatabaseHelperProvider extends SQLiteOpenHelper {

    /**
     * File name of the database; changing it makes the app open a new, empty file.
     */
    private static final String DB_NAME = "MainV2.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a brand-new file goes
     * through onCreate, while a file with a lower stored version goes to onUpgrade.
     */
    private static final int DB_VERSION = 1;

    /** 消息表的列（Message、Message_PS、Message_SUB 和按群组分的消息表） */
    private static final String MESSAGE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, gNo TEXT, cTime INTEGER, type TEXT, subType TEXT, msgIds TEXT, fuId TEXT, sId TEXT, receiverId INTEGER, groupId TEXT, refId TEXT, content TEXT, nu TEXT, tags TEXT, extra TEXT, priority INTEGER, subContent TEXT, ls INTEGER, title TEXT, categoryId TEXT, cf TEXT, stn TEXT)";
    /** 附件表的列 */
    private static final String ATTACHMENT_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, aId TEXT, name TEXT, lUri TEXT, rUri TEXT, size INTEGER, rm TEXT, fType TEXT, desc TEXT, ls INTEGER, status TEXT, cTime INTEGER, mTime INTEGER, thumb TEXT, duration INTEGER)";
    /** 回复表的列 */
    private static final String REPLY_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, rId TEXT, gNo TEXT, mId TEXT, content TEXT, tuId TEXT, tuName TEXT, tuAvatar TEXT, fuId TEXT, fcId TEXT, refId TEXT, status TEXT, ls INTEGER, userId TEXT, fun TEXT, fua TEXT, sTime INTEGER, pId TEXT, rType TEXT, nf TEXT, aj TEXT, nu TEXT)";
    /** 消息成员表的列（阅读者、点赞者） */
    private static final String MEMBER_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, uId TEXT, name TEXT, avatar TEXT, role TEXT, rs TEXT, rt INTEGER)";
    /** 即时消息表的列（IMMsg、IMMailBox 和按群组分的即时消息表） */
    private static final String IM_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, cId TEXT, sId TEXT, mType TEXT, rType TEXT, fuId TEXT, fun TEXT, fua TEXT, type TEXT, content TEXT, ls INTEGER, dir INTEGER, refId TEXT, cTime INTEGER, rTime INTEGER, gno TEXT, status TEXT, aName TEXT, receivers TEXT, scope TEXT, channel TEXT, msgIds TEXT, tuId TEXT, nu TEXT)";
    /** 通知表的列 */
    private static final String NOTIFY_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, gNo TEXT, categoryId INTEGER, title TEXT, content TEXT, info TEXT, cTime INTEGER, st INTEGER)";
    /** 课程消息表的列 */
    private static final String COURSE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, cNo TEXT, cTime INTEGER)";
    /** 只按用户区分的表的列 */
    private static final String USER_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT)";

    /**
     * The single helper, so every caller shares one connection; getInstance is synchronized so
     * only one is ever created.
     */
    private static DatabaseHelperProvider sInstance;

    private DatabaseHelperProvider(Context context) {
        // A null cursor factory means default cursors; the file is opened, and onCreate run, only
        // on the first call for a readable or writable database.
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelperProvider getInstance(Context context) {
        if (sInstance == null) {
            // Uses the application context, so the long-lived helper keeps no Activity alive.
            sInstance = new DatabaseHelperProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These plain CREATE TABLE statements would fail on an existing table, but onCreate runs
        // once, inside the helper's transaction, so a failure undoes all of them.
        db.execSQL("CREATE TABLE LoginAccount" + USER_COLUMNS);
        db.execSQL("CREATE TABLE User" + USER_COLUMNS);
        db.execSQL("CREATE TABLE MGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, number TEXT, pId TEXT, type TEXT, status TEXT, name TEXT, avatar TEXT)");
        db.execSQL("CREATE TABLE GroupRelation (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, gNo TEXT, pId TEXT)");
        // The three fixed message tables share MESSAGE_COLUMNS with any per-group message tables
        // created later through createMessageTable.
        createMessageTable(db, "Message");
        createMessageTable(db, "Message_PS");
        createMessageTable(db, "Message_SUB");
        // The four attachment tables share ATTACHMENT_COLUMNS, so DbUtils.AttachmentEntity can
        // read and fill a row of any of them.
        db.execSQL("CREATE TABLE Attachment" + ATTACHMENT_COLUMNS);
        db.execSQL("CREATE TABLE AttachmentIm" + ATTACHMENT_COLUMNS);
        db.execSQL("CREATE TABLE AttachmentCourse" + ATTACHMENT_COLUMNS);
        db.execSQL("CREATE TABLE AttachmentCCourse" + ATTACHMENT_COLUMNS);
        createReplyTable(db, "Reply");
        createReplyTable(db, "ReplyCourse");
        createReplyTable(db, "ReplyCCourse");
        // Praise uses the same layout as MsgMember: one row per user linked to a message.
        createMsgMemberTable(db, "MsgMember");
        createMsgMemberTable(db, "Praise");
        db.execSQL("CREATE TABLE GroupAppRelation (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, type TEXT)");
        db.execSQL("CREATE TABLE App (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, type TEXT)");
        db.execSQL("CREATE TABLE MetaData (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, k TEXT, v TEXT, uId TEXT, gNo TEXT)");
        db.execSQL("CREATE TABLE IMSession (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, wuId TEXT, type TEXT, rsId TEXT, name TEXT, avatar TEXT, title TEXT, status TEXT, gno TEXT, cTime INTEGER, mTime INTEGER)");
        // IMMsg and IMMailBox share IM_COLUMNS, the columns that DbUtils.MessageEntity reads and
        // writes.
        createImTable(db, "IMMsg");
        createImTable(db, "IMMailBox");
        // The notice layout has the columns that NoticeSender fills for each notice.
        createNotifyTable(db, "Notify");
        db.execSQL("CREATE TABLE Unread (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, type TEXT, st INTEGER, e1 TEXT, e2 TEXT, et TEXT, gno TEXT, C_COUNT INTEGER)");
        // CourseMessage and CCourseMessage are built by two methods but end up with the same
        // COURSE_COLUMNS.
        createCourseMessageTable(db, "CourseMessage");
        createCCourseMessageTable(db, "CCourseMessage");
        db.execSQL("CREATE TABLE PersonMemoInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, pId TEXT, memo TEXT)");
        db.execSQL("CREATE TABLE SysMsg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, title TEXT, content TEXT, url TEXT, cTime INTEGER)");
        db.execSQL("CREATE TABLE WMRMsg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT)");
        db.execSQL("CREATE TABLE MPosition (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, address TEXT, lng REAL, lat REAL, detail TEXT)");
        db.execSQL("CREATE TABLE DMIds (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, url TEXT, lUri TEXT, size INTEGER)");
        db.execSQL("CREATE TABLE MsgTime (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, time INTEGER, text TEXT)");
        // Children and AddressDate hold only the owning userId besides _id.
        db.execSQL("CREATE TABLE Children" + USER_COLUMNS);
        db.execSQL("CREATE TABLE AddressDate" + USER_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The table name is joined into the SQL unquoted, so it must be a valid identifier; for
     * "Message_PS" this runs CREATE TABLE IF NOT EXISTS Message_PS(_id INTEGER PRIMARY KEY
     * AUTOINCREMENT, msgId TEXT, ...).
     */
    public static void createMessageTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + MESSAGE_COLUMNS);
    }

    /**
     * Same rules as createMessageTable, using the reply columns.
     */
    public static void createReplyTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + REPLY_COLUMNS);
    }

    public static void createMsgMemberTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + MEMBER_COLUMNS);
    }

    /**
     * Same rules as createMessageTable, using the instant-message columns.
     */
    public static void createImTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + IM_COLUMNS);
    }

    /**
     * Same rules as createMessageTable, using the notice columns.
     */
    public static void createNotifyTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + NOTIFY_COLUMNS);
    }

    public static void createCourseMessageTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + COURSE_COLUMNS);
    }

    /**
     * Gives the same columns as createCourseMessageTable.
     */
    public static void createCCourseMessageTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + COURSE_COLUMNS);
    }
}
