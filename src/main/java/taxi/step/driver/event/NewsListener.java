package taxi.step.driver.event;

// Listener для события новой новости
public interface NewsListener {
	/**
	 * Receives the count of unread news.
	 */
	void onNews(int newNewsCount);
}
