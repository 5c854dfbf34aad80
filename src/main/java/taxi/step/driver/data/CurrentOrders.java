/*
 * Keeps the list of current orders and hands out editors that reconcile it with a fresh batch.
 * After a commit removes orders on the main thread, the editor sends one current-orders-changed
 * event, then one gone event for each removed order id.
 */
package taxi.step.driver.data;

import android.content.Context;

import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class CurrentOrders extends Orders {
    /**
     * Each call builds a new editor with an empty batch, and nothing changes until its commit
     * runs.
     */
    public CurrentOrders.Editor edit(Context context) {
        return new Editor(context);
    }
    public class Editor extends Orders.Editor {
        protected Editor(Context context) {
            super(context);
        }

        @Override
        protected void afterRemove(List<Order> toRemove) {
            STDriverApp.getApplication(context).getEventManager().notifyCurrentOrdersChanged(); // Текущие заказы изменились.
            for (Order order : toRemove) {
                STDriverApp.getApplication(context).getEventManager().notifyCurrentOrderGone(order.getId());    // Оповещаем о пропаже каждого удалённого заказа.
            }
        }
    }
}
