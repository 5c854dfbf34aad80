package taxi.step.driver.event;

import android.location.Location;

// Listener для получения данных о местоположении
public interface LocationListener {
	/**
	 * Receives each new Android Location fix.
	 */
	void onLocationChanged(Location location);
}
