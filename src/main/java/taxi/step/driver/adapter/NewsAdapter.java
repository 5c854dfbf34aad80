/*
 * Lists news rows from the local database newest first, binding each row's date, title and body
 * into an item view. Bodies longer than 50 characters show a short prefix until the row is tapped.
 * Tapped ids go into the expanded set, which survives rebinding and can be read or replaced from
 * outside. Unread rows are drawn bold. Two seconds after an unread row is bound, it is marked read
 * in the database and the cursor is requeried, so the row rebinds in normal weight.
 */
package taxi.step.driver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

public class NewsAdapter extends CursorAdapter {

	/**
	 * The fifth column is NOT applied to (read IS NULL), so it is 1 when read holds any non-null
	 * value, which bindView treats as read.
	 */
	private static String SQL = "select _id, title, content, date_edit, not read is null from news order by date_edit desc";

	private Context context;
	/**
	 * Ids of rows the user has tapped open, so a row shown in full stays expanded when views are
	 * rebound.
	 */
	private HashSet<Long> expanded;

	public NewsAdapter(Context context) {
		super(context, STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null), 0);

		this.context = context;
		this.expanded = new HashSet<Long>();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		try {
			// The id is read as an int and widened to long so it matches the Long keys in
			// expanded.
			final long id = cursor.getInt(0);
			String title = cursor.getString(1);
			final String content = cursor.getString(2);
			// A date that sdfSource cannot parse throws here and skips the rest of the binding for
			// this row.
			Date dateEdit = Constants.sdfSource.parse(cursor.getString(3));
			boolean read = cursor.getInt(4) == 1;

			((TextView)view.findViewById(R.id.tvDate)).setText(Constants.sdfDate.format(dateEdit));
			((TextView)view.findViewById(R.id.tvTitle)).setText(title);

			final TextView tvContent = (TextView)view.findViewById(R.id.tvContent);

			// Long news are shown truncated until the item is tapped
			if (content.length() > 50 && !expanded.contains(id)) {
				// A 120-character body shows characters 0 to 49 followed by "...". The click
				// listener then records the id and shows the whole text.
				tvContent.setText(content.substring(0, 50) + "...");
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expanded.add(id);
						tvContent.setText(content);
					}
				});
			}
			else {
				// Views are recycled, so the listener must be cleared here. Otherwise a view that
				// earlier held a truncated row would still react to taps.
				view.setOnClickListener(null);
				tvContent.setText(content);
			}
			tvContent.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);

			// Mark unread news as read after a short delay
			if (!read) {
				// The update runs on the main thread after 2000 ms. refresh then swaps in a new
				// cursor, so the row is bound again with read true.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						STDriverApp.getApplication(context).getDatabase().execSQL(
							"update news set read = 1 where _id = ?", new String[] {String.valueOf(id)});

						refresh();
					}
				}, 2000);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void refresh() {
		changeCursor(STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null));
	}

	public HashSet<Long> getExpanded() {
		return expanded;
	}

	/**
	 * Replaces the set of expanded ids and requeries so the visible rows rebind with the new
	 * state.
	 */
	public void setExpanded(HashSet expanded) {
		this.expanded = expanded;
		refresh();
	}
}
