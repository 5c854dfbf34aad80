package taxi.step.driver.event;

// Listener для блокировки завершения смены
public interface ShiftFinishBlockedListener {
	/**
	 * Signal only; no reason for the block is passed.
	 */
	void onShiftFinishBlocked();
}
