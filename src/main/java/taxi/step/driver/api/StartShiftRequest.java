/*
 * Sends a start-shift request for one car and, whatever the outcome, unregisters itself from the
 * application and then runs any finish-shift request queued on it. The constructor registers the
 * instance as the application's last start-shift request, so a finish request can be attached
 * through setFinishShiftRequest while this one is in flight. Two exact failure messages also deny
 * the shift and raise an event, falling back to a system notification when the event manager
 * reports false.
 */
package taxi.step.driver.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.activity.NotificationActivity;
import taxi.step.driver.event.EventType;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.RequestParam;

public class StartShiftRequest extends Request {
    private final int idCar;
    /**
     * Optional follow-up request; it is executed exactly once from whichever completion path runs,
     * and only if it was set before that point.
     */
    private FinishShiftRequest finishShiftRequest;
    public StartShiftRequest(Context context, int idCar) {
        super(context, "start_shift");
        // Registration happens before idCar is assigned; the application can reach this instance
        // as soon as it is constructed.
        STDriverApp.getApplication(context).setLastStartShiftRequest(this);
        this.idCar = idCar;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("id_car", String.valueOf(idCar)));
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        STDriverApp.getApplication(context).removeLastStartShiftRequest(this);
        if(finishShiftRequest != null) {
            finishShiftRequest.execute();
        }
    }

    @Override
    protected void onFault() {
        STDriverApp.getApplication(context).removeLastStartShiftRequest(this);
        if(finishShiftRequest != null) {
            finishShiftRequest.execute();
        }
    }

    /**
     * Handles the two recognised failures: it unregisters and runs the queued finish request like
     * the other paths, then calls denyDemandShift and reports the event.
     */
    private void cancelShiftAndMakeEvent(EventType eventType, String shortErrorExplanation) {
        STDriverApp.getApplication(context).removeLastStartShiftRequest(this);
        if(finishShiftRequest != null) {
            finishShiftRequest.execute();
        }
        STDriverApp.getApplication(context).denyDemandShift();
        // When notifyEvent returns false, a status-bar notification carrying shortErrorExplanation
        // is posted, and tapping it opens NotificationActivity.
        if(!STDriverApp.getApplication(context).getEventManager().notifyEvent(eventType)) {
            Intent resultIntent = new Intent(context, NotificationActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The vibrate array is the standard Android pattern of alternating off and on
            // durations in milliseconds: no delay, then three 300 ms pulses with 200 ms gaps.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("ST Driver")
                    .setContentText(shortErrorExplanation)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(shortErrorExplanation))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVibrate(new long[]{0L, 300L, 200L, 300L, 200L, 300L})
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message));
            NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
            // The id is the event's ordinal, so a repeat of the same event replaces its earlier
            // notification, while OUTDATED_VERSION and NEGATIVE_BALANCE each keep a separate one.
            mNotifyMgr.notify(eventType.ordinal(), mBuilder.build());
        }
    }

    @Override
    protected void onFail(Object message) {
        // Matched by exact string equality. Any other failure message only unregisters and runs
        // the queued finish request.
        if("Outdated version".equals(message))
            cancelShiftAndMakeEvent(EventType.OUTDATED_VERSION, "Нельзя начать смену, приложение устарело");
        else if("BALANCE UNDERFLOW".equals(message)) {
            cancelShiftAndMakeEvent(EventType.NEGATIVE_BALANCE, "Нельзя начать смену с отрицательным балансом");
        }
        else {
            STDriverApp.getApplication(context).removeLastStartShiftRequest(this);
            if(finishShiftRequest != null) {
                finishShiftRequest.execute();
            }
        }
    }

    /**
     * Must be called before this request completes to have any effect, because the completion
     * paths only check the field once.
     */
    public void setFinishShiftRequest(FinishShiftRequest finishShiftRequest) {
        Log.i("API", "Выполним его");
        this.finishShiftRequest = finishShiftRequest;
    }
}
