/*
 * Uploads the location fixes stored in the local "location" table and deletes them once the server
 * accepts them. setParams selects rows newer than a cutoff, sends them as a JSON array in
 * "measures" and records the _id of the last row sent. onSuccess then deletes every row whose _id
 * is at or below that id, so the two calls must run on the same instance in that order.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.RequestParam;

/**
 * "Отправляем текущие координаты"
 */
public class LocationRequest extends Request {

    /**
     * _id of the last row read, which is the row with the latest date_measure; it is 0 before any
     * row has been read.
     */
    private long lastId = 0;

    public LocationRequest(Context context) {
        super(context, "location");
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
        Calendar c = Calendar.getInstance();
        // The cutoff is coords_store_timeout hours before now, 60 by default; at 12:00 the default
        // cutoff is 00:00 two days earlier.
        c.add(Calendar.HOUR_OF_DAY, -PreferenceManager.getDefaultSharedPreferences(context).getInt("coords_store_timeout", 60));
        // date_measure is compared as text, so the ">" filter only works while stored dates use
        // this same yyyy-MM-dd HH:mm:ss form.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = db.rawQuery("select _id, lat, lng, accuracy, date_measure from location where date_measure > ? order by date_measure", new String[] {df.format(c.getTime())});
        JSONArray data = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                try {
                    lastId = cursor.getLong(0);
                    JSONObject measure = new JSONObject();
                    measure.put("lat", cursor.getDouble(1));
                    measure.put("lng", cursor.getDouble(2));
                    measure.put("accuracy", cursor.getDouble(3));
                    measure.put("date_measure", cursor.getString(4));
                    // A row that fails to serialise is skipped, but lastId has already advanced to
                    // it.
                    data.put(measure);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
            params.add(new RequestParam("measures", data.toString()));
            return true;
        } else {
            cursor.close();
            // With no fixes after the cutoff, false is returned and no measures parameter is
            // added.
            return false;
        }
    }

    /**
     * При успешной отправке удаляем все координаты, где _id <= последнему отправленному
     */
    @Override
    protected void onSuccess(Object message) {
        SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
        // Rows are deleted by _id rather than by date, so older rows with smaller ids that fell
        // outside the cutoff are removed too.
        db.execSQL("delete from location where _id <= " + lastId);
    }
}
