/*
 * Sends order_taken with both the order id and the car id. On success it sets state 4 on the order
 * found in the general preliminary orders store.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class PreliminaryOrderTakenRequest extends OrderActionRequest {

	public PreliminaryOrderTakenRequest(Context context, int orderId, int carId) {
		super(context, "order_taken", orderId, carId);
	}

	@Override
	protected void onSuccess(Object message) {

		Order order = STDriverApp.getApplication(context).getPreliminaryOrders().byId(orderId);

		synchronized (order) {
			order.setState(4);
		}

	}
}
