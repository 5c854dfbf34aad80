package taxi.step.driver.event;

// Listener для слушателя действий
public interface ActionsListener {
	/**
	 * Receives the count of unread actions.
	 */
	void onActions(int newActionCount);
}
