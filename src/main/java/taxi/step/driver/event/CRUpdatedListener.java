package taxi.step.driver.event;

// Listener для обновления данных водителя
public interface CRUpdatedListener {
	/**
	 * Receives the carsonly flag together with the update signal.
	 */
	void onCRUpdated(boolean carsonly);
}
