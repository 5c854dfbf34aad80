/*
 * Common base for order actions: it stores the action name, order id and optional car id, and
 * sends them as request params.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import java.util.List;

import taxi.step.driver.api.Request;
import taxi.step.driver.tools.RequestParam;

public abstract class OrderActionRequest extends Request {

	protected int orderId;
	protected int carId;
	
	public OrderActionRequest(Context context, String action, int orderId, int carId) {
		
		super(context, action);
		
		this.orderId = orderId;
		this.carId = carId;
	}
	
	@Override
	protected boolean setParams(List<RequestParam> params) {
		
		params.add(new RequestParam("id_order", String.valueOf(orderId)));
        // A carId of 0 leaves id_car out. Here only PreliminaryOrderTakenRequest passes a real car
        // id; the others pass 0.
        if (carId != 0) {
            params.add(new RequestParam("id_car", String.valueOf(carId)));
        }
		
		return true;
	}
}
