package taxi.step.driver.event;

// Listener для события новой новости
public interface NewsListener {
	/**
	 * Receives the total news count delivered with the event.
	 */
	void onNews(int total);
}
