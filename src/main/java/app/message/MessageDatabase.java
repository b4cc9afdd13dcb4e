/*
 * Keeps Message objects in a SQLite table named ms, keyed by message id, behind a lazily created
 * singleton whose private SQLiteOpenHelper creates and upgrades the schema. Writes flatten the
 * reader map and the attachment array into text columns through Message's string helpers. Reads
 * rebuild each row into a Message and, except in getPendingMessages, group the results by room id.
 * getInstance must run before any instance method, because it is what sets the static helper.
 * Exceptions are swallowed: addMessage, removeMessage and updateMessageTimeserverAndReaders return
 * -1, the delete methods do nothing, and reads return whatever they collected before the failure.
 */
package app.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MessageDatabase {
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * id is the primary key, so inserting with CONFLICT_REPLACE overwrites the row. reader and
     * attach hold the comma-joined strings made by Message, and the two time columns hold longs.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + "ms" + " (" +
                    "id" + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    "room" + TEXT_TYPE + COMMA_SEP +
                    "sender" + TEXT_TYPE + COMMA_SEP +
                    "reader" + TEXT_TYPE + COMMA_SEP +
                    "attach" + TEXT_TYPE + COMMA_SEP +
                    "text" + TEXT_TYPE + COMMA_SEP +
                    "timeserver" + INTEGER_TYPE + COMMA_SEP +
                    "timestamp" + INTEGER_TYPE +
                    " )";

    /**
     * Run only by createIndexes' last fallback, where it destroys every stored message before
     * onCreate rebuilds the table.
     */
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + "ms";

    /**
     * These index statements have no IF NOT EXISTS, so running them against indexes that already
     * exist throws, which sends createIndexes into its fallback path.
     */
    private static final String SQL_INDEX_ROOM =
            "CREATE INDEX idx_room \n" +
                    "ON " + "ms" + " (room);";

    private static final String SQL_INDEX_TIMESERVER =
            "CREATE INDEX idx_timeserver \n" +
                    "ON " + "ms" + " (timeserver);";

    private static final String SQL_INDEX_TIMESTAMP =
            "CREATE INDEX idx_timestamp \n" +
                    "ON " + "ms" + " (timestamp);";

    /**
     * instance and mDbHelper are assigned together on the first getInstance call and shared by
     * every caller after that.
     */
    private static MessageDatabase instance = null;
    private static MessageDbHelper mDbHelper;

    /**
     * The column added here defaults to 0, so rows that existed before it count as unsent and are
     * returned by getPendingMessages.
     */
    private static final String SQL_UPGRADE_2 =
            "ALTER TABLE " + "ms" + " ADD COLUMN timeserver" + INTEGER_TYPE + " DEFAULT 0;";

    private static final String DTAG = "MessagesDB";

    /**
     * Only the context passed on the first call builds the helper; contexts passed on later calls
     * are ignored.
     */
    public static MessageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabase();
            mDbHelper = new MessageDbHelper(context);
        }
        return instance;
    }

    /**
     * With CONFLICT_REPLACE, adding a message whose id is already stored replaces the whole row,
     * so this call also updates. It returns the row id from SQLite, or -1 when the insert or any
     * step before it fails.
     */
    public long addMessage(Message msg) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", msg.idMsg);
            values.put("room", msg.idRoom);
            values.put("sender", msg.idSender);
            values.put("reader", msg.getReaderAsString());
            values.put("attach", Message.getAttach(msg.attach));
            values.put("text", msg.text);
            values.put("timestamp", msg.timestamp);
            values.put("timeserver", msg.timeserver);

            return db.insertWithOnConflict("ms", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The context only ensures the singleton exists; the delete runs on the shared helper.
     */
    public void deleteAllMessages(Context context) {
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                String query = "DELETE FROM ms;";
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                // execSQL runs the statement right away; a raw query cursor closed unread would not
                db.execSQL(query, new Object[]{});
            }

        } catch (Exception e) {
        }
    }

    public void deleteMessages(Context context, long timeserver) {
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                // The value is bound as a string and "+0" turns both sides into numbers, so the
                // comparison is numeric. The parameter is compared with the timestamp column:
                // passing 1000 removes a row stamped 999 and keeps one stamped 1000.
                String query = "DELETE FROM ms WHERE (timestamp+0)<?+0;";
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.execSQL(query, new Object[]{"" + timeserver});

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a room-to-messages map in which each list is in ascending id order. Rows with empty
     * text are left out only here. A null text or reader column throws, and the map built so far
     * is returned.
     */
    public Map<String, ArrayList<Message>> getAllMessagesById(Context context) {
        Map<String, ArrayList<Message>> listROOM = new HashMap<>();
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                String query = "SELECT * FROM ms ORDER BY id;";
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(query, new String[]{});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String idROOM = cursor.getString(cursor.getColumnIndex("room"));
                                Message msg = new Message(idROOM);
                                msg.idMsg = cursor.getString(cursor.getColumnIndex("id"));
                                msg.idSender = cursor.getString(cursor.getColumnIndex("sender"));
                                // A null reader column makes setReaderFromString throw, which ends
                                // the whole read.
                                msg.setReaderFromString(cursor.getString(cursor.getColumnIndex("reader")));
                                msg.setAttach(cursor.getString(cursor.getColumnIndex("attach")));
                                msg.text = cursor.getString(cursor.getColumnIndex("text"));
                                msg.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                msg.timeserver = cursor.getLong(cursor.getColumnIndex("timeserver"));
                                if (!msg.text.equals("")) {
                                    if (listROOM.containsKey(idROOM)) {
                                        listROOM.get(idROOM).add(msg);
                                    } else {
                                        ArrayList<Message> lstM = new ArrayList<>();
                                        lstM.add(msg);
                                        listROOM.put(idROOM, lstM);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return listROOM;
    }

    /**
     * Like getAllMessagesById, but each room's list is in ascending timestamp order and rows with
     * empty text are kept.
     */
    public Map<String, ArrayList<Message>> getAllMessagesByTimestamp(Context context) {
        Map<String, ArrayList<Message>> listROOM = new HashMap<>();
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                String query = "SELECT * FROM ms ORDER BY timestamp;";
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(query, new String[]{});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String idROOM = cursor.getString(cursor.getColumnIndex("room"));
                                Message msg = new Message(idROOM);
                                msg.idMsg = cursor.getString(cursor.getColumnIndex("id"));
                                msg.idSender = cursor.getString(cursor.getColumnIndex("sender"));
                                msg.setReaderFromString(cursor.getString(cursor.getColumnIndex("reader")));
                                msg.setAttach(cursor.getString(cursor.getColumnIndex("attach")));
                                msg.text = cursor.getString(cursor.getColumnIndex("text"));
                                msg.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                msg.timeserver = cursor.getLong(cursor.getColumnIndex("timeserver"));
                                if (listROOM.containsKey(idROOM)) {
                                    listROOM.get(idROOM).add(msg);
                                } else {
                                    ArrayList<Message> lstM = new ArrayList<>();
                                    lstM.add(msg);
                                    listROOM.put(idROOM, lstM);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return listROOM;
    }

    /**
     * Collects every row that has no server time yet, i.e. messages still waiting to be sent, as
     * one flat list without grouping by room.
     */
    public ArrayList<Message> getPendingMessages(Context context) {
        ArrayList<Message> lstCat = new ArrayList<>();
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                String query = "SELECT * FROM ms WHERE timeserver = 0  ORDER BY timeserver;";
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(query, new String[]{});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String idROOM = cursor.getString(cursor.getColumnIndex("room"));
                                Message msg = new Message(idROOM);
                                msg.idMsg = cursor.getString(cursor.getColumnIndex("id"));
                                msg.idSender = cursor.getString(cursor.getColumnIndex("sender"));
                                msg.setReaderFromString(cursor.getString(cursor.getColumnIndex("reader")));
                                msg.setAttach(cursor.getString(cursor.getColumnIndex("attach")));
                                msg.text = cursor.getString(cursor.getColumnIndex("text"));
                                msg.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                msg.timeserver = cursor.getLong(cursor.getColumnIndex("timeserver"));
                                lstCat.add(msg);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return lstCat;
    }

    /**
     * The room is bound as a parameter, so the returned map has at most one key, ROOMID, whose
     * list is in timestamp order; a room with no rows gives an empty map.
     */
    public Map<String, ArrayList<Message>> getRoomMessages(Context context, String ROOMID) {
        Map<String, ArrayList<Message>> listROOM = new HashMap<>();
        try {
            MessageDatabase mdb = getInstance(context);
            if (mdb != null) {
                String query = "SELECT * FROM ms WHERE room = ?  ORDER BY room,timestamp;";
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery(query, new String[]{ROOMID});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String idROOM = cursor.getString(cursor.getColumnIndex("room"));
                                Message msg = new Message(idROOM);
                                msg.idMsg = cursor.getString(cursor.getColumnIndex("id"));
                                msg.idSender = cursor.getString(cursor.getColumnIndex("sender"));
                                msg.setReaderFromString(cursor.getString(cursor.getColumnIndex("reader")));
                                msg.setAttach(cursor.getString(cursor.getColumnIndex("attach")));
                                msg.text = cursor.getString(cursor.getColumnIndex("text"));
                                msg.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                msg.timeserver = cursor.getLong(cursor.getColumnIndex("timeserver"));
                                if (listROOM.containsKey(idROOM)) {
                                    listROOM.get(idROOM).add(msg);
                                } else {
                                    ArrayList<Message> lstM = new ArrayList<>();
                                    lstM.add(msg);
                                    listROOM.put(idROOM, lstM);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return listROOM;
    }

    /**
     * Returns the number of rows deleted, 0 or 1 since id is the primary key, or -1 on failure.
     */
    public long removeMessage(String id) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            return db.delete("ms", "id=?", new String[]{id});
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Changes only the reader and timeserver columns of the row with msg's id and leaves the text
     * and attachments as they are. It returns the count of rows changed, 0 when no row has that
     * id.
     */
    public long updateMessageTimeserverAndReaders(Message msg) {
        long r = -1;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String[] args = new String[]{msg.idMsg};
            ContentValues values = new ContentValues();
            values.put("reader", msg.getReaderAsString());
            values.put("timeserver", msg.timeserver);
            r = db.updateWithOnConflict("ms", values, "id=?", args, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            return -1;
        }
        return r;
    }

    private static class MessageDbHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, or onDowngrade, the next time
         * the database is opened.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "Message.db";

        MessageDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Creates the indexes; if that fails, adds the missing column first, and as a last resort rebuilds the table
        private void createIndexes(SQLiteDatabase db) {
            try {
                db.execSQL(SQL_INDEX_ROOM);
                db.execSQL(SQL_INDEX_TIMESERVER);
                db.execSQL(SQL_INDEX_TIMESTAMP);
            } catch (Exception e0) {
                try {
                    // Reached when an index statement fails. Adding the column first lets the
                    // indexes succeed on a table that lacked timeserver. If the column already
                    // exists, this ALTER throws and control falls to the rebuild.
                    db.execSQL(SQL_UPGRADE_2);
                    db.execSQL(SQL_INDEX_ROOM);
                    db.execSQL(SQL_INDEX_TIMESERVER);
                    db.execSQL(SQL_INDEX_TIMESTAMP);
                } catch (Exception e1) {
                    // Dropping the table also drops its indexes, so onCreate can recreate both;
                    // every stored message is lost.
                    db.execSQL(SQL_DELETE_ENTRIES);
                    onCreate(db);
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
            // On a fresh table the index statements succeed, so the fallback is not reached here.
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
            // schema unchanged. If the indexes already exist, createIndexes' first block fails,
            // the repeated ALTER in its fallback fails too, and the table is rebuilt empty.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL(SQL_UPGRADE_2);
                createIndexes(db);
                db.needUpgrade(newVersion);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding prevents SQLiteOpenHelper's default downgrade exception. A downgrade has
            // oldVersion above newVersion, so onUpgrade's 1-to-2 check never matches and the
            // schema is left as it is.
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
