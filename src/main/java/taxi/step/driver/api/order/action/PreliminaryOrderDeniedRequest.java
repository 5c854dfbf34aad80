/*
 * Sends preliminary_order_denied and, on success, sets state 1 on the order in
 * MyPreliminaryOrders. That is the store PreliminaryOrdersRequest fills with entries flagged own.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class PreliminaryOrderDeniedRequest extends OrderActionRequest {

    public PreliminaryOrderDeniedRequest(Context context, int orderId) {
        super(context, "preliminary_order_denied", orderId, 0);
    }

    @Override
    protected void onSuccess(Object message) {

        Order order = STDriverApp.getApplication(context).getMyPreliminaryOrders().byId(orderId);

        synchronized (order) {
            order.setState(1);
        }

    }
}
