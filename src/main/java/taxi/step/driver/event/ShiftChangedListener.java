package taxi.step.driver.event;

// Listener для события старта/завершения смены
public interface ShiftChangedListener {
	/**
	 * shiftOpen is true when a shift starts and false when it ends.
	 */
	void onShiftChanged(boolean shiftOpen);
}
