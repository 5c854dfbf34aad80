/*
 * Sends order_confirmed with no car id. On success it sets state 4 on the matching order in the
 * driver preliminary store, the same state OrderConfirmedRequest sets on current orders.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class DriverPreliminaryOrderTakenRequest extends OrderActionRequest {

    public DriverPreliminaryOrderTakenRequest(Context context, int orderId) {
        super(context, "order_confirmed", orderId, 0);
    }

    @Override
    protected void onSuccess(Object message) {
        Order order = STDriverApp.getApplication(context).getDriverPreliminaryOrders().byId(orderId);

        synchronized (order) {
            order.setState(4);
        }

    }
}
