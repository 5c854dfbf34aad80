/*
 * An OrderAdapter over the application's own preliminary orders, obtained once when the adapter is
 * built.
 */
package taxi.step.driver.adapter;

import android.content.Context;

import taxi.step.driver.STDriverApp;

public class MyPreliminaryOrderAdapter extends OrderAdapter {
    public MyPreliminaryOrderAdapter(Context context) {
        super(context, STDriverApp.getApplication(context).getMyPreliminaryOrders());
    }
}
