package taxi.step.driver.event;

// Listener для обновления данных водителя
public interface CRUpdatedListener {
	/**
	 * Receives whether the driver data has been updated and not yet shown.
	 */
	void onCRUpdated(boolean updated);
}
