/*
 * Keeps the available preliminary orders and hands out editors that reconcile them with a fresh
 * batch. When a commit removes orders on the main thread, the editor fires one
 * preliminary-orders-changed event and then one gone event for each removed order id.
 */
package taxi.step.driver.data;

import android.content.Context;

import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class PreliminaryOrders extends Orders {
    /**
     * Gives a new editor with an empty batch, and the stored list changes only when it is
     * committed.
     */
    public PreliminaryOrders.Editor edit(Context context) {
        return new PreliminaryOrders.Editor(context);
    }
    public class Editor extends Orders.Editor {
        protected Editor(Context context) {
            super(context);
        }

        @Override
        protected void afterRemove(List<Order> toRemove) {
            STDriverApp.getApplication(context).getEventManager().notifyPreliminaryOrdersChanged(); //Предзаказы изменились.
            for (Order order : toRemove) {
                STDriverApp.getApplication(context).getEventManager().notifyPreliminaryOrderGone(order.getId());    // Оповещаем о пропаже каждого удалённого заказа.
            }
        }
    }

}
