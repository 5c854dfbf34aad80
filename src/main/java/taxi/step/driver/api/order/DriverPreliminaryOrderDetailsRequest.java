/*
 * Fetches details for one of the driver's preliminary orders by adding preliminary=1 to the
 * parent's parameters. It then fires the driver-preliminary list event and the single-order event,
 * logging the order id.
 */
package taxi.step.driver.api.order;

import android.content.Context;
import android.util.Log;

import java.util.List;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.RequestParam;

public class DriverPreliminaryOrderDetailsRequest extends OrderDetailsRequest {
    public DriverPreliminaryOrderDetailsRequest(Context context, Order order) {
        super(context, order);
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        // Whatever the parent returns, this override returns true once preliminary=1 has been
        // added.
        super.setParams(params);
        params.add(new RequestParam("preliminary", "1"));
        return true;
    }

    @Override
    protected void notifyListeners() {
        EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
        Log.i("API", "DriverPreliminaryOrderDetailsRequest: notifyListeners order = " + order.getId());
        eventManager.notifyDriverPreliminaryOrdersChanged();
        eventManager.notifyDriverPreliminaryOrderChanged(order);
    }
}
