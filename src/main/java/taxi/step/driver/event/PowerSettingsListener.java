package taxi.step.driver.event;

/**
 * Listener для сервиса, который запросит на изменение настройки энергосбережения
 */
public interface PowerSettingsListener {
	/**
	 * Signal only; no power settings data is passed.
	 */
	void onPowerSettings();
}
