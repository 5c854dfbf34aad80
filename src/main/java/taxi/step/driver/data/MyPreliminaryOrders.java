/*
 * Keeps the accepted preliminary orders and hands out editors that sync them with a fresh batch.
 * After commit removes orders on the main thread, the editor fires one my-preliminary-changed
 * event, then a gone event for each removed order id.
 */
package taxi.step.driver.data;

import android.content.Context;

import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class MyPreliminaryOrders extends Orders {

    /**
     * Every call returns a fresh editor; its put calls take effect only through commit.
     */
    public Editor edit(Context context) {
        return new Editor(context);
    }
    public class Editor extends Orders.Editor {
        protected Editor(Context context) {
            super(context);
        }

        @Override
        protected void afterRemove(List<Order> toRemove) {
            STDriverApp.getApplication(context).getEventManager().notifyMyPreliminaryOrdersChanged(); // Изменился список моих предзаказов.
            for (Order order : toRemove) {
                STDriverApp.getApplication(context).getEventManager().notifyMyPreliminaryOrderGone(order.getId());    // Оповещаем о пропаже каждого удалённого заказа.
            }
        }
    }
}
