package taxi.step.driver.event;

/**
 * Listener для сервиса, который проверят настройки времени
 */
public interface TimeSettingsListener {
	/**
	 * Signal only; the checked time settings are not passed.
	 */
	void onTimeSettings();
}
