/*
 * Sends order_confirmed for a current order. Once the server accepts it, that order's state in the
 * current orders store is set to 4 while holding the order's lock.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderConfirmedRequest extends OrderActionRequest {

	public OrderConfirmedRequest(Context context, int orderId) {
		super(context, "order_confirmed", orderId, 0);
	}

	@Override
	protected void onSuccess(Object message) {

		Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

		synchronized (order) {
			order.setState(4);
		}
	}
}
