package taxi.step.driver.event;

import taxi.step.driver.entity.Order;

// Listener для получения данных о заказе
public interface OrderListener {
	void onOrderChanged(Order order);
	/**
	 * Receives only the id of the order that is gone.
	 */
	void onOrderGone(int idOrder);
	/**
	 * Returns the id of the order this listener is interested in.
	 */
	int getOrderId();
}
