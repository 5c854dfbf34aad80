package taxi.step.driver.event;

import com.google.android.gms.common.api.Status;

/**
 * Listener для сервиса стандартных настроек геолокации
 */
public interface LocationSettingsListener {
	/**
	 * Receives the Play Services Status from the location settings check.
	 */
	void onLocationSettings(Status status);
}
