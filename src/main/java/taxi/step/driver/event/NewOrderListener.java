package taxi.step.driver.event;

// Listener для события нового заказа
public interface NewOrderListener {
	/**
	 * orderId names the order; autoSearch and forced are flags passed along.
	 */
	void onNewOrder(int orderId, boolean autoSearch, boolean forced);
}
