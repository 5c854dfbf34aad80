package taxi.step.driver.event;

// Listener для события нового сообщения
public interface MessageListener {
	/**
	 * Receives the count of unread messages.
	 */
	void onMessage(int newMessageCount);
}
