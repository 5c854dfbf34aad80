/*
 * Sends order_on_board for a current order. The success handler looks the order up by id in the
 * current orders store and sets its state to 10 under the order's lock.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class OrderOnBoardRequest extends OrderActionRequest {

    public OrderOnBoardRequest(Context context, int orderId) {
        super(context, "order_on_board", orderId, 0);
    }

    @Override
    protected void onSuccess(Object message) {

        Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

        synchronized (order) {
            order.setState(10);
        }

    }
}
