/*
 * Holds one list of orders shared across threads, and every method that touches it locks on the
 * list object itself. An inner editor gathers a batch with put, and its commit drops stored orders
 * missing from the batch, adds new ones and updates matching ones in place. Removals and additions
 * are posted to the main looper, so they may land after commit returns, while in-place updates run
 * on the calling thread. Subclasses supply afterRemove to announce what was removed.
 */
package taxi.step.driver.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import taxi.step.driver.entity.Order;

public abstract class Orders {
    private final static String LOG_TAG = "STDriver-Orders";
    protected List<Order> orders = new ArrayList<Order>();

    /**
     * Returns the live internal list, not a copy, while the other methods here lock on it before
     * use.
     */
    public List<Order> getOrders() {
        return orders;
    }

    /**
     * A snapshot, built under the lock, of the stored orders whose needsUpdate is true, or an
     * empty list if none are.
     */
    public List<Order> toUpdate() {
        List<Order> toUpdate = new ArrayList<Order>();
        synchronized (orders) {
            for (Order order : orders) {
                if (order.needsUpdate())
                    toUpdate.add(order);
            }
            return toUpdate;
        }
    }

    public void clear() {
        synchronized (orders) {
            orders.clear();
        }
    }

    public Order byId(int orderId) {
        synchronized (orders) {
            for (Order order : orders)
                if (order.getId() == orderId)
                    return order;
            return null;
        }
    }

    /**
     * Removes only the first order with this id and returns it, or returns null when no stored
     * order has that id.
     */
    public Order removeOrder(int orderId) {
        synchronized (orders) {
            Iterator<Order> it = orders.iterator();
            while (it.hasNext()) {
                Order order = it.next();
                if (order.getId() == orderId) {
                    it.remove();
                    return order;
                }
            }
        }
        return null;
    }

    public void addOrder(Order order) {
        synchronized (orders) {
            orders.add(order);
        }
    }

    /**
     * An inner, non-static class, so each editor works on the orders list of the Orders object
     * that created it.
     */
    public abstract class Editor {
        protected Context context;
        protected List<Order> updates;

        protected Editor(Context context) {
            this.context = context;
            updates = new ArrayList<Order>();
        }

        public void put(Order order) {
            this.updates.add(order);
        }

        /**
         * Matching uses contains and indexOf, so Order equality decides which orders are the same.
         * Example: stored {A, B} and batch {B, C} removes A, posts C for adding and updates B in
         * place.
         */
        public void commit() {
            final List<Order> toRemove = new ArrayList<Order>();
            synchronized (orders) {
                for (Order order : orders) {
                    if (!updates.contains(order))
                        toRemove.add(order);
                }
            }
            // afterRemove runs on the main thread, right after the removal, and only when at least
            // one order was dropped.
            if (toRemove.size() > 0)
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (orders) {
                            orders.removeAll(toRemove);
                        }
                        afterRemove(toRemove);
                    }
                });
            for (final Order update : updates) {
                Order existing;
                synchronized (orders) {
                    int idx = orders.indexOf(update);
                    existing = idx == -1 ? null : orders.get(idx);
                }
                if (existing == null) {
                    Log.i(LOG_TAG, "Новый заказ (" + Orders.this.getClass() + "): " + update.getId() + " (обновиться: " + update.needsUpdate() + ")");
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (orders) {
                                orders.add(update);
                            }
                        }
                    });
                } else {
                    // The stored instance is kept and passed the incoming one, and the incoming
                    // object itself is not added.
                    existing.updateDataIfExprired(update);
                }
            }
        }

        /**
         * Sorts the shared stored list in place, not the batch, so the new order shows in what
         * getOrders returns.
         */
        public void sortByStartTime() {
            synchronized (orders) {
                Collections.sort(orders, new Comparator<Order>() {
                    @Override
                    public int compare(Order orderFirst, Order orderSecond) {
                        // Null or not-ready orders sort after the ready ones and compare equal
                        // among themselves. Ready orders sort ascending by start time.
                        boolean firstReady = orderFirst != null && orderFirst.dataReady();
                        boolean secondReady = orderSecond != null && orderSecond.dataReady();
                        // Example: first not ready and second ready gives 1 - 0 = 1, so the first
                        // moves after the second, and two unready orders give 0.
                        if (!firstReady || !secondReady)
                            return (firstReady ? 0 : 1) - (secondReady ? 0 : 1);
                        else
                            return Long.valueOf(orderFirst.getDateStart().getTime()).compareTo(orderSecond.getDateStart().getTime());
                    }
                });
            }
        }

        /**
         * Called on the main thread with the orders that commit has just removed.
         */
        protected abstract void afterRemove(List<Order> toRemove);
    }
}
