/*
 * Asks the server for the current app version and passes the version, download url and optional
 * updateBefore to the application. It then fires an update-available event when the application
 * reports an update.
 */
package taxi.step.driver.api;

import android.content.Context;

import org.json.JSONObject;

import taxi.step.driver.STDriverApp;

public class CheckAppVersionRequest extends Request {

	public CheckAppVersionRequest(Context context) {
		super(context, "check_app_version");
	}

	@Override
	protected void onSuccess(Object message) {
		// Responses that are not objects are ignored. The opt getters give 0 for a missing version
		// and an empty string for a missing url, and an absent or null updateBefore is passed as
		// null.
		if (message instanceof JSONObject) {
			STDriverApp.getApplication(context).setUpdateInfo(
				((JSONObject)message).optInt("version"),
				((JSONObject)message).optString("url"),
				((JSONObject)message).isNull("updateBefore") ? null : ((JSONObject)message).optString("updateBefore")
			);

			if (STDriverApp.getApplication(context).updateAvailable()) {
				STDriverApp.getApplication(context).getEventManager().notifyUpdateAvailable();
			}
		}
	}
}
