/*
 * Decides, each time orders change, whether the driver's location has to be sent. onOrdersChanged
 * walks the application's preliminary orders, skips null ones and those with transport service
 * type id 1, and parses each remaining order's edit date with Constants.sdfSource. If any such
 * order was edited less than two whole hours ago it calls notifyNeedToSendLocation on the event
 * manager, otherwise notifyNoNeedToSendLocation, so every call ends with exactly one of the two
 * notifications.
 */
package taxi.step.driver.tools;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.data.PreliminaryOrders;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.OrdersChangedListener;

public class TruckCoordinatesManager implements OrdersChangedListener {

    private final Context context;

    private static final String LOG_TAG = "TruckCoordinatesManager";

    public TruckCoordinatesManager(Context context) {
        this.context = context;
    }

    @Override
    public void onOrdersChanged() {
        Log.i(LOG_TAG, "onOrdersChanged");
        // Starts false, so a missing order container, a null or empty list, or only skipped orders
        // all end in the no-need notification.
        boolean needToSendLocation = false;
        PreliminaryOrders preliminaryOrders = STDriverApp.getApplication(context).getPreliminaryOrders();
        if (preliminaryOrders != null) {
            List<Order> preliminaryOrdersList = preliminaryOrders.getOrders();
            if (preliminaryOrdersList != null) {
                Log.i(LOG_TAG, "preliminaryOrdersList size = " + preliminaryOrdersList.size());
                for (Order preliminaryOrder : preliminaryOrdersList) {
                    if (preliminaryOrder != null && preliminaryOrder.getIdTransportServiceType() != 1) {
                        Log.i(LOG_TAG, "onOrdersChanged: order id = " + preliminaryOrder.getId()
                                + "; service = " + preliminaryOrder.getIdTransportServiceType() + "; date edit = "
                                + preliminaryOrder.getDateEdit());
                        try {
                            Date dateEdit = Constants.sdfSource.parse(preliminaryOrder.getDateEdit());
                            Date currentTime = Calendar.getInstance().getTime();
                            long timeAfterOrderChanged = currentTime.getTime() - dateEdit.getTime();
                            // toHours truncates, so 1 h 59 min gives 1 and counts as recent while
                            // exactly 2 h gives 2 and does not; an edit date in the future gives a
                            // negative value, which is also below 2.
                            long hoursAfterOrderChanged = TimeUnit.MILLISECONDS.toHours(timeAfterOrderChanged);
                            Log.i(LOG_TAG, "onOrderChanged: hoursAfterOrderChanged = " + hoursAfterOrderChanged);
                            // The loop keeps going after a match; later orders can only set the
                            // flag, never clear it.
                            if (hoursAfterOrderChanged < 2) {
                                needToSendLocation = true;
                                Log.i(LOG_TAG, "onOrderChanged: need to send coords");
                            }
                        } catch (ParseException e) {
                            // An unparsable edit date drops only that order; the remaining orders
                            // are still checked.
                            Log.e(LOG_TAG, "onOrdersChanged: date edit parse exception = " + e.getMessage());
                        }
                    } else {
                        Log.i(LOG_TAG, "onOrdersChanged: preliminaryOrder is null or is passenger taxi");
                    }

                }
            } else {
                Log.i(LOG_TAG, "onOrdersChanged: preliminaryOrdersList is null");
            }
        } else {
            Log.i(LOG_TAG, "onOrdersChanged: preliminaryOrders is null");
        }
        if (needToSendLocation) {
            Log.i(LOG_TAG, "onOrdersChanged: calling notifyNeedToSendLocation");
            STDriverApp.getApplication(context).getEventManager().notifyNeedToSendLocation();
        } else {
            Log.i(LOG_TAG, "onOrdersChanged: calling notifyNoNeedToSendLocation");
            STDriverApp.getApplication(context).getEventManager().notifyNoNeedToSendLocation();
        }
    }
}
