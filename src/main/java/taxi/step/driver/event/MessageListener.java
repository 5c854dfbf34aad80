package taxi.step.driver.event;

// Listener для события нового сообщения
public interface MessageListener {
	/**
	 * Receives the total message count delivered with the event.
	 */
	void onMessage(int total);
}
