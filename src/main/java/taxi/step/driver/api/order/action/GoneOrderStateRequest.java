/*
 * Abstract base for requests that send the gone_order_state action with only the order id, since
 * carId is 0. Subclasses handle the reply.
 */
package taxi.step.driver.api.order.action;

import android.content.Context;

public abstract class GoneOrderStateRequest extends OrderActionRequest {

    public GoneOrderStateRequest(Context context, int orderId) {
        super(context, "gone_order_state", orderId, 0);
    }

}
