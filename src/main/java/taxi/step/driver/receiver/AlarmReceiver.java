/*
 * Starts CoreService each time this receiver gets a broadcast, adding the CORE_SERVICE_TICK extra
 * set to true so that this start is marked as a timer tick rather than a plain start.
 */
package taxi.step.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import taxi.step.driver.CoreService;
import taxi.step.driver.tools.Constants;

/**
 * Broadcast Receiver для периодически запускаемого таймера
 * Запускает CoreService
 */
public class AlarmReceiver extends BroadcastReceiver {

	// Tag для логов
	private static final String LOG_TAG = "STDriver-AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CoreService.class)
				.putExtra(Constants.IntentExtra.CORE_SERVICE_TICK, true));
	}

}
