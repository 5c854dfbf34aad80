package taxi.step.driver.event;

// Listener для отказа в доступе (не авторизован)
public interface AccessDeniedListener {
	/**
	 * Called with no arguments when access is refused because the driver is not authorized.
	 */
	void onAccessDenied();
}
