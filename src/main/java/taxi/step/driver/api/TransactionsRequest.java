/*
 * Syncs the driver's transactions incrementally into the local driver_transaction table. setParams
 * asks for changes since the newest stored date_edit, and onSuccess replaces or removes each
 * returned row by id before telling the event manager that transactions changed.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.RequestParam;

public class TransactionsRequest extends Request {

    public TransactionsRequest(Context context) {
        super(context, "transactions");
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
        // max() always yields one row; on an empty table its value is NULL, so getString returns
        // null and the since parameter is left out.
        Cursor cursor = db.rawQuery("select max(date_edit) from driver_transaction", null);
        String since = null;
        if(cursor.moveToFirst())
            since = cursor.getString(0);
        cursor.close();

        if(since != null) {
            params.add(new RequestParam("since", since));
        }
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
            JSONArray transactions = (JSONArray) message;
            for(int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                // Deleting first, then inserting only when the row is not marked deleted, gives
                // both an upsert and a removal. For example, id 5 with deleted true is only
                // removed.
                db.execSQL("delete from driver_transaction where _id = ?", new String[]{transaction.getString("id")});
                if(!transaction.getBoolean("deleted")) {
                    db.execSQL("insert into driver_transaction (_id, date_execute, name, amount, id_order, date_edit) values (?, ?, ?, ?, ?, ?)",
                            new String[]{transaction.getString("id"), transaction.getString("date_execute"), transaction.getString("name"), transaction.getString("amount"), transaction.isNull("id_order") ? null : transaction.getString("id_order"), transaction.getString("date_edit")});
                }
                Log.i("API", "Транзакция " + transaction.getString("id") + " сохранено");
            }
            EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
            eventManager.notifyTransaction();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
