package taxi.step.driver.event;

// Listener для события входа
public interface LoggedInListener {
	/**
	 * loggedIn is true after login and false otherwise.
	 */
	void onLogin(boolean loggedIn);
}
