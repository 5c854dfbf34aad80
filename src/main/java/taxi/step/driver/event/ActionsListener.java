package taxi.step.driver.event;

// Listener для слушателя действий
public interface ActionsListener {
	/**
	 * Receives the total count delivered with the actions event.
	 */
	void onActions(int total);
}
