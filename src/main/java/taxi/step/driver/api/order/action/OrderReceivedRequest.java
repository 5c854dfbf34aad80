/*
 * Sends order_received and, on success, sets the current order's state to 3. It then tells the
 * event manager that this order changed.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;
import android.util.Log;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderReceivedRequest extends OrderActionRequest {

	public OrderReceivedRequest(Context context, int orderId) {
		super(context, "order_received", orderId, 0);
	}

	@Override
	protected void onSuccess(Object message) {
		
        Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);
		
        synchronized (order) {
			order.setState(3);
		}
		
        // The notification comes after the synchronized block, so listeners already see state 3.
        EventManager manager = STDriverApp.getApplication(context).getEventManager();
        manager.notifyCurrentOrderChanged(order);
        Log.i("API", "notified received");
    }
}
