/*
 * Reuses the order_denied action of OrderDeniedRequest. On success it sets state 5 on the order in
 * the driver preliminary store instead of the current orders.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class DriverPreliminaryOrderDeniedRequest extends OrderDeniedRequest {

    public DriverPreliminaryOrderDeniedRequest(Context context, int orderId) {
        super(context, orderId);
    }

    @Override
    protected void onSuccess(Object message) {

        Order order = STDriverApp.getApplication(context).getDriverPreliminaryOrders().byId(orderId);

        // The state is written while holding the Order's own lock, matching the other action
        // requests.
        synchronized (order) {
            order.setState(5);
        }

    }
}
