package taxi.step.driver.event;

// Listener для события отправки местоположения
public interface NeedToSendLocationListener {
	/**
	 * Paired with onNoNeedToSendLocation; together they switch location sending on and off.
	 */
	void onNeedToSendLocation();
	void onNoNeedToSendLocation();
}
