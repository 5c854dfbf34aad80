/*
 * Keeps the preliminary orders the driver creates and hands out editors that reconcile them with a
 * fresh batch. Once a commit has removed orders on the main thread, the editor sends one
 * driver-preliminary-changed event and then a gone event per removed id.
 */
package taxi.step.driver.data;

import android.content.Context;

import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class DriverPreliminaryOrders extends Orders {
    /**
     * A new editor with an empty batch is returned each time, and the list is untouched until
     * commit.
     */
    public DriverPreliminaryOrders.Editor edit(Context context) {
        return new DriverPreliminaryOrders.Editor(context);
    }
    public class Editor extends Orders.Editor {
        protected Editor(Context context) {
            super(context);
        }

        @Override
        protected void afterRemove(List<Order> toRemove) {
            STDriverApp.getApplication(context).getEventManager().notifyDriverPreliminaryOrdersChanged(); // Исзменилось количество предзаказов водителя.
            for (Order order : toRemove) {
                STDriverApp.getApplication(context).getEventManager().notifyDriverPreliminaryOrderGone(order.getId());    // Оповещаем о пропаже каждого удалённого заказа.
            }
        }
    }
}
