package taxi.step.driver.event;

// Listener для события новой версии
public interface UpdateAvailableListener {
	/**
	 * Signal only; no version details are passed.
	 */
	void onUpdateAvailable();
}
