/*
 * Fetches details for a current (non-preliminary) order through the shared OrderDetailsRequest
 * logic and announces the change through current-order events.
 */
package taxi.step.driver.api.order;

import android.content.Context;

import java.util.List;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.RequestParam;

public class CurrentOrderDetailsRequest extends OrderDetailsRequest {
    public CurrentOrderDetailsRequest(Context context, Order order) {
        super(context, order);
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        // The parent's return value is ignored and true is always returned after preliminary=0 is
        // appended.
        super.setParams(params);
        params.add(new RequestParam("preliminary", "0"));
        return true;
    }

    @Override
    protected void notifyListeners() {
        EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
        // The list-changed event fires before the event for the single order.
        eventManager.notifyCurrentOrdersChanged();
        eventManager.notifyCurrentOrderChanged(order);
    }
}
