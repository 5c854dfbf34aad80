/*
 * Argument-free counterpart to the other listeners, receiving one EventType value per notified
 * event.
 */
package taxi.step.driver.event;

public interface EventListener {
	void onEvent(EventType eventType);
}
