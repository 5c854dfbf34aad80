/*
 * Shows a list of orders, each rendered from the HTML string its forList method returns, with
 * inline images resolved by name. Orders whose HTML is empty get a placeholder view and are
 * reported as disabled, so they cannot be selected. areAllItemsEnabled returns false so the list
 * asks isEnabled row by row. The class is abstract and is built from the list held by an Orders
 * object.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import taxi.step.driver.R;
import taxi.step.driver.data.Orders;
import taxi.step.driver.entity.Order;

public abstract class OrderAdapter extends ArrayAdapter<Order> {

	public OrderAdapter(Context context, Orders orders) {
		super(context, R.layout.list_item, orders.getOrders());
	}

	@Override
	public boolean isEnabled(int position) {
		// The range check keeps getItem from being called with a position outside the data.
		return position >= 0 && position < getCount() && getItem(position).forList().length() > 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Order order = getItem(position);
		String html = order.forList();

		if (html.length() > 0) {
			// getContext must be an Activity, since its layout inflater is reached through a cast.
			TextView view = (TextView)(((Activity)getContext()).getLayoutInflater()).inflate(R.layout.spinner_item, parent, false);

			// On API 24 and later the flag-taking fromHtml overload is used in legacy mode. Older
			// versions use the three-argument form.
			view.setText(
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
					Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, new OrderListImageGetter(), null) :
					Html.fromHtml(html, new OrderListImageGetter(), null)
			);

			return view;
		}
		else {
			return (((Activity)getContext()).getLayoutInflater()).inflate(R.layout.null_item, null);
		}
	}

	/**
	 * Maps img source names to drawables. "truck" and "tow_truck" get 40 by 40 bounds. Any other
	 * name falls back to ic_bank, placed at 10,10 with a 32 by 32 size.
	 */
	private class OrderListImageGetter implements Html.ImageGetter {

		private final static String LOG_TAG = "OrderListImageGetter";

		@Override
		public Drawable getDrawable(String source) {
			Log.i(LOG_TAG, "getDrawable: source = " + source);
			Drawable d;
			if (source.equals("truck")) {
				d = getContext().getResources().getDrawable(R.drawable.truck);
				d.setBounds(0, 0, 40, 40);
			}
			else if (source.equals("tow_truck")) {
				d = getContext().getResources().getDrawable(R.drawable.tow_truck);
				d.setBounds(0, 0, 40, 40);
			}
			else {
				d = getContext().getResources().getDrawable(R.drawable.ic_bank);
				d.setBounds(10, 10, 42, 42);
			}
			return d;
		}
	}
}
