/*
 * A generic array adapter for spinners whose drop-down rows show each item's toString. The row at
 * the position last given to setSelectedItemPosition gets a green background.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import taxi.step.driver.R;

public class STDriverAdapter<T> extends ArrayAdapter<T> {

	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	protected int selectedItemPosition = -1;

	public STDriverAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public STDriverAdapter(Context context, List<T> objects) {
		super(context, R.layout.spinner_item, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Each drop-down row is freshly inflated, so a green background never carries over to
		// another position.
		TextView view = (TextView)(((Activity)getContext()).getLayoutInflater()).inflate(R.layout.spinner_item, parent, false);

		if (position == selectedItemPosition) view.setBackgroundColor(Color.GREEN);

		view.setText(getItem(position).toString());
		return view;
	}

	public void setSelectedItemPosition(int position) {
		selectedItemPosition = position;
	}
}
