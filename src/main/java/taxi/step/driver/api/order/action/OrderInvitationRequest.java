/*
 * Sends order_invitation for a current order. On success it sets that order's state to 8 while
 * synchronized on the Order object.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderInvitationRequest extends OrderActionRequest {

	public OrderInvitationRequest(Context context, int orderId) {
		super(context, "order_invitation", orderId, 0);
	}

	@Override
	protected void onSuccess(Object message) {

		Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

		synchronized (order) {
			order.setState(8);
		}

	}

}
