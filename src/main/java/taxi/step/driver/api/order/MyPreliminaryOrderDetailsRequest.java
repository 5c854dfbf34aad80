/*
 * Fetches details for one of "my" preliminary orders through OrderDetailsRequest, flagged with
 * preliminary=1. It then fires the my-preliminary list event and that order's event, which sets it
 * apart from the driver-preliminary variant.
 */
package taxi.step.driver.api.order;

import android.content.Context;
import android.util.Log;

import java.util.List;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.RequestParam;

public class MyPreliminaryOrderDetailsRequest extends OrderDetailsRequest {
    public MyPreliminaryOrderDetailsRequest(Context context, Order order) {
        super(context, order);
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        // The parent's parameters come first, then preliminary=1 is appended, and true is always
        // returned.
        super.setParams(params);
        params.add(new RequestParam("preliminary", "1"));
        return true;
    }

    @Override
    protected void notifyListeners() {
        EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
        Log.i("API", "notify");
        // The list event fires before the single-order event.
        eventManager.notifyMyPreliminaryOrdersChanged();
        eventManager.notifyMyPreliminaryOrderChanged(order);
    }
}
