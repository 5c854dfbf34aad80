/*
 * Downloads the driver's preliminary orders into the application's DriverPreliminaryOrders store.
 * It follows the same editor pattern as the current-orders request: each order is built from id,
 * idts, tso and date_edit and put into the editor, and a single commit comes at the end.
 */
package taxi.step.driver.api.order;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.Request;
import taxi.step.driver.data.DriverPreliminaryOrders;
import taxi.step.driver.entity.Order;

public class DriverPreliminaryOrdersRequest extends Request {
    public DriverPreliminaryOrdersRequest(Context context) {
        super(context, "driver_preliminary_orders");
    }

    @Override
    protected void onSuccess(Object message) {
        // The editor comes from the application-wide store, and only commit applies its puts.
        DriverPreliminaryOrders.Editor editor = STDriverApp.getApplication(context).getDriverPreliminaryOrders().edit(context);
        try {
            JSONArray preliminaryOrders = (JSONArray) message;
            for(int i = 0; i < preliminaryOrders.length(); i++) {
                JSONObject preliminaryOrder = preliminaryOrders.getJSONObject(i);
                editor.put(new Order(preliminaryOrder.getInt("id"), preliminaryOrder.getInt("idts"), preliminaryOrder.getString("tso"), preliminaryOrder.getString("date_edit")));
            }
            // Reached only when all entries parse; an exception anywhere skips the commit for the
            // whole batch.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
