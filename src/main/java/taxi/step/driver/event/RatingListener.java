package taxi.step.driver.event;

// Listener для рейтинга
public interface RatingListener {
	/**
	 * Receives the updated rating as a double value.
	 */
	void onRatingUpdate(double rating);
}
