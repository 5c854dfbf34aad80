package taxi.step.driver.event;

// Listener для установки нового пароля
public interface PasswordListener {
	/**
	 * Receives the newly set password as a plain String.
	 */
	void onPassword(String password);
}
