/*
 * Downloads the driver's current orders and writes them into the application's CurrentOrders store
 * through its editor. Each order is built from id, idts, tso and date_edit.
 */
package taxi.step.driver.api.order;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.Request;
import taxi.step.driver.data.CurrentOrders;
import taxi.step.driver.entity.Order;

public class CurrentOrdersRequest extends Request {
    public CurrentOrdersRequest(Context context) {
        super(context, "current_orders");
    }

    @Override
    protected void onSuccess(Object message) {
        // The editor is opened before parsing, but its changes go through only if commit is
        // reached.
        CurrentOrders.Editor editor = STDriverApp.getApplication(context).getCurrentOrders().edit(context);
        try {

            JSONArray currentOrders = (JSONArray) message;
            for(int i = 0; i < currentOrders.length(); i++) {
                JSONObject currentOrder = currentOrders.getJSONObject(i);
                editor.put(new Order(currentOrder.getInt("id"), currentOrder.getInt("idts"), currentOrder.getString("tso"), currentOrder.getString("date_edit")));
            }
            // Commit runs only after every entry has parsed; any exception skips it, so none of
            // this response's orders are committed.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
