/*
 * Shows one editable row per dispatcher rating, with the dispatcher's name and a numeric field
 * holding the rate. Edits are written straight back into the ratings list given to the
 * constructor. getRates returns that same list, so the caller reads the edited values from it.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import taxi.step.driver.R;
import taxi.step.driver.data.DispatcherRating;

public class RatesAdapter extends ArrayAdapter<DispatcherRating> {

	private ArrayList<DispatcherRating> ratings;

	public RatesAdapter(Context context, ArrayList<DispatcherRating> ratings) {
		super(context, R.layout.list_item, ratings);
		this.ratings = ratings;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int itemPosition = position;
		DispatcherRating rating = getItem(position);

		// A new view is inflated on every call and convertView is ignored, so each returned view
		// carries exactly one text watcher.
		LinearLayout view = (LinearLayout)(((Activity)getContext()).getLayoutInflater()).inflate(R.layout.item_rating, parent, false);

		((TextView)view.findViewById(R.id.tvName)).setText(rating.name);

		EditText edRate = (EditText)view.findViewById(R.id.edRate);
		edRate.setText(Integer.toString(rating.rate.intValue()));
		edRate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is skipped, leaving the previous rate in place. For example, typing
				// 45 and then deleting both digits stores 45, then 4, and then keeps 4.
				if (s.toString().length() > 0) ratings.get(itemPosition).rate = Integer.valueOf(s.toString());
			}
		});

		return view;
	}

	public ArrayList<DispatcherRating> getRates() {
		return ratings;
	}
}
