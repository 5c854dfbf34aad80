/*
 * Feeds a spinner of car colors. Each item shows its text and a swatch filled with its color,
 * drawn fully opaque. The drop-down rows look the same, except that the row at the parent's
 * selectedItemPosition gets a green background. A position past the end of the list is logged and
 * returns an empty inflated row instead of failing.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.entity.CarColor;

public class CarColorAdapter extends STDriverAdapter<CarColor> {
    public static final String LOG_TAG = "ProfileActivity";
    /**
     * The same list that is handed to the parent class. It is kept here for the bounds check in
     * both view methods.
     */
    List<CarColor> colors;
    public CarColorAdapter(Context context, List<CarColor> objects) {
        super(context, R.layout.spinner_item_color, objects);
        colors = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.spinner_item_color, parent, false);
        // Guards getItem against a position beyond the list. The row comes back blank.
        if (position >= colors.size()){
            Log.e(LOG_TAG, "CarColorAdapter getView: position = " + position + "; number of objects = " + colors.size());
            return view;
        }
        TextView tvColor = (TextView) view.findViewById(R.id.tvColor);
        tvColor.setText(getItem(position).toString());
        View ivColor = view.findViewById(R.id.ivColor);
        Log.i("API", "color: " + getItem(position).getColor());
        // OR-ing in 0xff000000 forces full alpha. For example, a color of 0x336699 is drawn as
        // 0xff336699, so a value stored without an alpha byte still shows.
        ivColor.setBackgroundColor(0xff000000 | getItem(position).getColor());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.spinner_item_color, parent, false);
        if (position >= colors.size()){
            Log.e(LOG_TAG, "CarColorAdapter getDropDownView: position = " + position + "; number of objects = " + colors.size());
            return view;
        }
        // selectedItemPosition comes from the parent class. The green background only marks it in
        // the drop-down.
        if (position == selectedItemPosition) view.setBackgroundColor(Color.GREEN);
        TextView tvColor = (TextView) view.findViewById(R.id.tvColor);
        tvColor.setText(getItem(position).toString());
        View ivColor = view.findViewById(R.id.ivColor);
        Log.i("API", "color: " + getItem(position).getColor());
        ivColor.setBackgroundColor(0xff000000 | getItem(position).getColor());
        return view;
    }
}
