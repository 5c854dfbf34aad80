/*
 * Lists driver transactions from the local database, newest first, each as one HTML-formatted text
 * view. The view holds a small date line, then the transaction name and its amount in roubles,
 * plus the order number when there is one. refresh runs the same query again and swaps in the new
 * cursor.
 */
package taxi.step.driver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

public class TransactionAdapter extends CursorAdapter {

	private Context context;

	public TransactionAdapter(Context context) {
		super(context, STDriverApp.getApplication(context).getDatabase().rawQuery(
			"select _id, date_execute, name, amount, id_order from driver_transaction order by date_execute desc",
			null), 0);

		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The root of item_transaction must be a TextView, since bindView casts the whole view to
		// one.
		return LayoutInflater.from(context).inflate(R.layout.item_transaction, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			Date dateExecute = Constants.sdfSource.parse(cursor.getString(1));
			String name = cursor.getString(2);
			double amount = cursor.getDouble(3);
			// An id_order of 0 means no linked order and drops the order suffix. For example,
			// amount 150 with order 12 shows the name, 150 formatted by roubles, and the suffix
			// with 12.
			int idOrder = cursor.getInt(4);

			((TextView)view).setText(Html.fromHtml(
				"<small>" + Constants.sdfShort.format(dateExecute) + "</small><br>" +
				name + ": " + Constants.roubles.format(amount) + " руб." +
				(idOrder == 0 ? "" : " (заказ №" + idOrder + ")")
			));
		}
		catch (Exception ex) {
			// A date that cannot be parsed lands here, and the text for this row is not set.
			ex.printStackTrace();
		}
	}

	public void refresh() {
		changeCursor(STDriverApp.getApplication(context).getDatabase().rawQuery (
			"select _id, date_execute, name, amount, id_order from driver_transaction order by date_execute desc",
			null));
	}
}
