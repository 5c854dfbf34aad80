/*
 * Syncs the driver's finished orders incrementally into the local finished_order table. setParams
 * sends the newest stored date_edit as since, or nothing when the table is empty. onSuccess
 * upserts each returned order keyed by its id.
 */
package taxi.step.driver.api.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.Request;
import taxi.step.driver.tools.RequestParam;

public class FinishedOrdersRequest extends Request {
    public FinishedOrdersRequest(Context context) {
        super(context, "finished_orders");
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
        // Because max() on an empty table returns one row holding NULL, since stays null and no
        // parameter is sent.
        Cursor cursor = db.rawQuery("select max(date_edit) from finished_order", null);
        String since = null;
        if(cursor.moveToFirst())
            since = cursor.getString(0);
        cursor.close();

        Log.i("API", "since: " + since);

        if(since != null) {
            params.add(new RequestParam("since", since));
        }
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
            JSONArray finishedOrders = (JSONArray) message;
            for(int i = 0; i < finishedOrders.length(); i++) {
                JSONObject finishedOrder = finishedOrders.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("_id", finishedOrder.getInt("id"));
                values.put("date_start", finishedOrder.getString("date_start"));
                values.put("source", finishedOrder.getString("source"));
                values.put("destination", finishedOrder.getString("destination"));
                // The stops array is stored as its JSON text, so readers must parse it back.
                values.put("stops", finishedOrder.getJSONArray("stops").toString());
                values.put("cost", finishedOrder.getDouble("cost"));
                values.put("date_edit", finishedOrder.getString("date_edit"));
                values.put("id_order_state", finishedOrder.getInt("id_order_state"));
                // The server's idts and tso fields map to id_transport_service_type and
                // transport_service_options.
                values.put("id_transport_service_type", finishedOrder.getInt("idts"));
                values.put("transport_service_options", finishedOrder.getString("tso"));
                // CONFLICT_REPLACE replaces any existing row with the same _id, so re-sent orders
                // overwrite their older copies instead of duplicating them.
                db.insertWithOnConflict("finished_order", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Log.i("API", "Заказ " + finishedOrder.getInt("id") + " сохранен");
            }
        } catch(Exception e) {
            // Any missing field or type mismatch ends the loop; orders stored before that point
            // remain.
            e.printStackTrace();
        }
    }
}
