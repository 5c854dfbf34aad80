/*
 * Sends set_last with an is_last flag for one order. On success it copies the same flag onto the
 * matching current order.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.RequestParam;

public class SetLastRequest extends OrderActionRequest {

	/**
	 * Kept so the same value is both sent and applied locally; onSuccess reads nothing from the
	 * reply.
	 */
	private boolean isLast;

	public SetLastRequest(Context context, int orderId, boolean isLast) {
		super(context, "set_last", orderId, 0);
		this.isLast = isLast;
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {

		super.setParams(params);

		// The flag is sent as 1 or 0 rather than true or false, so isLast true sends is_last=1.
		params.add(new RequestParam("is_last", String.valueOf(isLast ? 1 : 0)));

		return true;
	}

	@Override
	protected void onSuccess(Object message) {

		Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(orderId);

		synchronized (order) {
			order.setLast(isLast);
		}

	}

}
