/*
 * Sends order_performed and, on success, sets state 11 on the matching current order.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;
import android.util.Log;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderPerformedRequest extends OrderActionRequest {

	public OrderPerformedRequest(Context context, int orderId) {
		super(context, "order_performed", orderId, 0);
	}

	@Override
	protected void onSuccess(Object message) {

        Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

        Log.i("API", "OrderPerformedRequest.onSuccess, order: "+order);

        // If the order is no longer in the current orders store, the reply is ignored and no state
        // is written.
        if (order == null) return;

        synchronized (order) {
            order.setState(11);
        }

	}

}
