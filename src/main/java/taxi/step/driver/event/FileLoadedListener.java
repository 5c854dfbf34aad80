/*
 * Argument-free callback, signalled once a file has finished loading.
 */
package taxi.step.driver.event;

public interface FileLoadedListener {
	void onFileLoaded();
}
