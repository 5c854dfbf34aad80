package taxi.step.driver.event;

// Listener для блокировки
public interface BlockedListener {
	/**
	 * Receives true when blocked and false when the block is lifted.
	 */
	void onBlocked(boolean blocked);
}
