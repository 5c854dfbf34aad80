package taxi.step.driver.event;

// Listener для баланса
public interface BalanceListener {
	/**
	 * Receives the updated balance as a double value.
	 */
	void onBalanceUpdate(double balance);
}
