/*
 * An OrderAdapter over the application's current orders list, obtained once when the adapter is
 * built.
 */
package taxi.step.driver.adapter;

import android.content.Context;

import taxi.step.driver.STDriverApp;

public class CurrentOrderAdapter extends OrderAdapter {
    public CurrentOrderAdapter(Context context) {
        super(context, STDriverApp.getApplication(context).getCurrentOrders());
    }
}
