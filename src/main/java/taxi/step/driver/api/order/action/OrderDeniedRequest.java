/*
 * Sends order_denied and, on success, sets state 5 on the matching current order under its lock.
 * DriverPreliminaryOrderDeniedRequest overrides onSuccess to use a different store.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderDeniedRequest extends OrderActionRequest {

	public OrderDeniedRequest(Context context, int orderId) {
		super(context, "order_denied", orderId, 0);
	}

	@Override
	protected void onSuccess(Object message) {

		Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

		synchronized (order) {
			order.setState(5);
		}

	}
}
