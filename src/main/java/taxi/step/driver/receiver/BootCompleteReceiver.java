/*
 * On any broadcast delivered to it, starts CoreService and then LocationSendingService with plain
 * intents that carry no extras, unlike the timer path, which sets the tick extra.
 */
package taxi.step.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import taxi.step.driver.CoreService;
import taxi.step.driver.LocationSendingService;

/**
 * Broadcast Receiver, запускает необходимые сервисы
 */
public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CoreService.class));
		context.startService(new Intent(context, LocationSendingService.class));
	}
}
