/*
 * Keeps the app's local SQLite store: it builds or migrates tables for location fixes, messages,
 * driver transactions, finished orders, news and actions, and offers small read and write helpers
 * over them. The constructor opens the writable database at once, so schema creation or migration
 * has run before any helper is called, and every helper then works on that one shared handle.
 * Timestamps are stored as text formatted by the shared date formats in Constants, and
 * finished-order stops are kept as a JSON array string.
 */
package taxi.step.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.Constants;

public class DBHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "STDriver-DBHelper";

    private Context context;
    /**
     * Opened in the constructor and reused by every helper method below.
     */
    private SQLiteDatabase db;

    /**
     * 128 is the schema version onUpgrade migrates up to; getWritableDatabase runs onCreate for a
     * new file or onUpgrade for an older one before it returns, so context has to be stored first
     * because the version 16 step reads preferences through it.
     */
    DBHelper(Context context) {
        super(context, "programData.db", null, 128);
        this.context = context;
        db = this.getWritableDatabase();
    }

    /**
     * Builds the full current schema in one pass for a new database; a fresh install never runs
     * onUpgrade, so this must stay equal to what the upgrade steps produce one by one.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table location(_id integer primary key autoincrement, " +
                "lat real not null, " +
                "lng real not null, " +
                "accuracy real, " +
                "date_measure text not null)");
        // _id is set explicitly by inserts rather than by autoincrement, since newMessage gives
        // outgoing rows negative ids; read_notified, outgoing and id_parent default to 0 when a
        // row omits them.
        db.execSQL("create table message(_id integer primary key, " +
                "date_create text not null, " +
                "subject text not null, " +
                "message text not null, " +
                "date_read text, " +
                "read_notified integer not null default 0, " +
                "outgoing integer not null default 0, " +
                "id_parent integer not null default 0)");
        db.execSQL("create table driver_transaction(_id integer primary key, " +
                "date_execute text not null, " +
        "name text not null, " +
        "amount real not null, " +
        "id_order integer, " +
        "date_edit text not null)");
        db.execSQL("create table finished_order (_id integer primary key, " +
                "date_start text not null, " +
        "source text not null, " +
        "destination source not null, " +
        "stops text not null, " +
        "cost real not null, " +
        "date_edit text not null, " +
        "id_order_state integer not null, " +
                "id_transport_service_type integer not null, " +
                "transport_service_options text not null)");
        db.execSQL("create table news (_id integer primary key, " +
                "title text not null, " +
                "content text not null, " +
                "date_edit text not null, " +
                "read integer)");
        // action is quoted because it is an SQL keyword.
        db.execSQL("create table \"action\" (_id integer primary key, " +
                "title text not null, " +
                "content text not null, " +
                "date_edit text not null, " +
                "read integer, " +
                "tag text)");
    }

    /**
     * Runs every step whose threshold is above oldVersion, in ascending order, so an old file
     * passes through all later changes; for example a version 12 database runs the steps for 13,
     * 14, 15, 16 and 128. Versions 7, 8 and 17 to 127 have no step.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("create table message(_id integer primary key, " +
                    "date_create text not null, " +
                    "message text not null)");
        }
        if (oldVersion < 3) {
            db.execSQL("create table driver_transaction(_id integer primary key, " +
                    "date_execute text not null, " +
                    "name text not null, " +
                    "amount real not null, " +
            "id_order integer)");
        }
        if (oldVersion < 4) {
            db.execSQL("alter table message add column date_read text");
        }
        if (oldVersion < 5) {
            db.execSQL("create table finished_order (_id integer primary key, " +
                    "date_start text not null, " +
                    "source text not null, " +
                    "destination source not null, " +
                    "stops text not null, " +
                    "cost real not null, " +
                    "date_edit text not null, " +
                    "id_order_state integer not null)");
        }
        // Dropping and recreating driver_transaction discards its existing rows; the new table has
        // a not-null date_edit column.
        if (oldVersion < 6) {
            db.execSQL("drop table driver_transaction");
            db.execSQL("create table driver_transaction(_id integer primary key, " +
                    "date_execute text not null, " +
                    "name text not null, " +
                    "amount real not null, " +
                    "id_order integer, " +
                    "date_edit text not null)");
        }
        if (oldVersion < 9) {
            db.execSQL("create table news (_id integer primary key, " +
                    "title text not null, " +
                    "content text not null, " +
                    "date_edit text not null, " +
                    "read integer)");
        }
        if (oldVersion < 10) {
            db.execSQL("create table \"action\" (_id integer primary key, " +
                    "title text not null, " +
                    "content text not null, " +
                    "date_edit text not null, " +
                    "read integer)");
        }
        // Recreating message with a subject column loses all stored messages; the later steps then
        // add the remaining columns with alter table.
        if (oldVersion < 11) {
            db.execSQL("drop table message");
            db.execSQL("create table message(_id integer primary key, " +
                    "date_create text not null, " +
                    "subject text not null, " +
                    "message text not null, " +
                    "date_read text)");
        }
        if (oldVersion < 12) {
            db.execSQL("alter table message add column read_notified integer not null default 0");
        }
        // Stored messages are cleared here, so every row that remains after this step was inserted
        // with the outgoing column present.
        if (oldVersion < 13) {
            db.execSQL("delete from message");
            db.execSQL("alter table message add column outgoing integer not null default 0");
        }
        if (oldVersion < 14) {
            db.execSQL("alter table message add column id_parent integer not null default 0");
        }
        if (oldVersion < 15) {
            db.execSQL("alter table \"action\" add column tag text");
        }
        // This step touches no table; it removes the ACTIONS_SINCE preference once, when a
        // database older than 16 is upgraded.
        if (oldVersion < 16) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(Constants.ACTIONS_SINCE).apply();
        }
        // SQLite only adds a not-null column when it has a default, so existing finished orders
        // get service type 1 and the empty JSON object '{}' as options.
        if (oldVersion < 128) {
            db.execSQL("alter table \"finished_order\" add column id_transport_service_type integer not null default 1");
            db.execSQL("alter table \"finished_order\" add column transport_service_options text not null default '{}'");
        }
    }


    /**
     * date_measure is the fix's own time from getTime, not the time of insertion, formatted with
     * milliseconds.
     */
    void writeLocation(Location location) {
        Log.i(LOG_TAG, "New location, accuracy: " + location.getAccuracy());
        ContentValues values = new ContentValues();
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("date_measure", Constants.sdfSourceMillis.format(new Date(location.getTime())));
        db.insert("location", null, values);
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Counts incoming messages with no read date; rows written by newMessage are excluded by
     * outgoing = 0 and also carry a read date. Returns 0 if the cursor yields no row.
     */
    int getNewMessageCount() {
        int res = 0;
        Cursor c = db.rawQuery("select count(*) from message where date_read is null and outgoing = 0", null);
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    /**
     * Rebuilds an Order from one finished_order row, or returns null when the id is absent or any
     * date parse or JSON step throws. Column indexes follow the select list: 0 id, 1 date_edit, 2
     * state, 3 date_start, 4 source, 5 destination, 6 stops, 7 cost, 8 service type, 9 options.
     */
    public Order getFinishedOrder(long id) {
        try {
            Cursor c = db.rawQuery("select _id, date_edit, id_order_state, date_start, source, " +
                    "destination, stops, cost, id_transport_service_type, transport_service_options from finished_order where _id = ?", new String[]{String.valueOf(id)});

            if (c.moveToFirst()) {
                Order order = new Order(c.getInt(0),
                        c.getInt(8), c.getString(9),
                        c.getString(1));
                order.setState(c.getInt(2));
                order.setDateStart(Constants.sdfSource.parse(c.getString(3)));
                order.setSource(c.getString(4));
                order.setDestination(c.getString(5));
                // stops holds a JSON array of strings; for example ["A","B"] becomes a list of two
                // entries and [] an empty list.
                JSONArray stopsJSON = new JSONArray(c.getString(6));
                ArrayList<String> stops = new ArrayList<>();
                for (int i = 0; i < stopsJSON.length(); i++) {
                    stops.add(stopsJSON.getString(i));
                }
                order.setStops(stops);
                order.setCost(c.getInt(7));
                c.close();
                return order;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A news item counts as unread only while read is null; any stored value, even 0, marks it
     * read.
     */
    int getNewNewsCount() {
        int res = 0;
        Cursor c = db.rawQuery("select count(*) from news where read is null", null);
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    /**
     * Same rule as for news: an action is unread while read is null.
     */
    int getNewActionsCount() {
        int res = 0;
        Cursor c = db.rawQuery("select count(*) from \"action\" where read is null", null);
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    /**
     * Stores a message written by the driver under a negative id: min(_id) - 1 is taken only when
     * it is below -1, otherwise -1. Traced: an empty table gives null, read as 0, so -1; smallest
     * id 7 gives 6, so -1; smallest id -3 gives -4. Each new outgoing row thus gets an id below
     * every id already stored.
     */
    public void newMessage(String subject, String message, long parentId) {
        int id = -1;
        Cursor c = db.rawQuery("select min(_id) - 1 from message", null);
        if (c.moveToFirst()) {
            if (c.getInt(0) < id) id = c.getInt(0);
        }
        c.close();

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("subject", subject);
        values.put("message", message);
        values.put("date_create", Constants.sdfSourceMillis.format(new Date()));
        // Stored as outgoing, already read and already notified, so getNewMessageCount never
        // counts it.
        values.put("outgoing", 1);
        values.put("date_read", Constants.sdfSourceMillis.format(new Date()));
        values.put("read_notified", 1);
        values.put("id_parent", parentId);
        db.insert("message", null, values);
    }
}
