package taxi.step.driver.event;

// Listener для получения данных о незавершенной регистрации
public interface ProfileIncompleteListener {
	/**
	 * Signal only, raised when the registration is left unfinished.
	 */
	void onProfileIncomplete();
}
