package taxi.step.driver.event;

// Listener для события нового заказа
public interface NewOrderListener {
	/**
	 * orderId names the order; foreground and screenWasOn tell whether the app was in front and the
	 * screen was on when the order came.
	 */
	void onNewOrder(int orderId, boolean foreground, boolean screenWasOn);
}
