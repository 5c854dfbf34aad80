/*
 * An order list bound to the application's preliminary orders, with all rendering inherited from
 * OrderAdapter.
 */
package taxi.step.driver.adapter;

import android.content.Context;

import taxi.step.driver.STDriverApp;

public class PreliminaryOrderAdapter extends OrderAdapter {

	public PreliminaryOrderAdapter(Context context) {
		super(context, STDriverApp.getApplication(context).getPreliminaryOrders());
	}
}
