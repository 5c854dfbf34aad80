/*
 * Requests a preliminary order's details by adding preliminary=1 to the base order_details call.
 * On success it tells the event manager that the preliminary list changed and that this order
 * changed.
 */
package taxi.step.driver.api.order;

import android.content.Context;
import android.util.Log;

import java.util.List;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.RequestParam;

public class PreliminaryOrderDetailsRequest extends OrderDetailsRequest {

	public PreliminaryOrderDetailsRequest(Context context, Order order) {
		super(context, order);
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {

		super.setParams(params);

		params.add(new RequestParam("preliminary", "1"));
		
		return true;
	}

	@Override
	protected void notifyListeners() {
		
		EventManager manager = STDriverApp.getApplication(context).getEventManager();
        
        Log.i("API", "notify");
        
        manager.notifyPreliminaryOrdersChanged();
        manager.notifyPreliminaryOrderChanged(order);
	}
}
