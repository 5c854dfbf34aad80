package taxi.step.driver.event;

/**
 * Listener для получения сигнала о том, что список заказов изменен.
 */
public interface OrdersChangedListener {
	/**
	 * Signal only; receivers must re-read the order list themselves.
	 */
	void onOrdersChanged();
}
