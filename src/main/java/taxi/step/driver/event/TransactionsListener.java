/*
 * Argument-free callback signalling a transaction event, carrying no details about it.
 */
package taxi.step.driver.event;

public interface TransactionsListener {
	void onTransaction();
}
