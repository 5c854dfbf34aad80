/*
 * Shows each additional service as a name with a checkbox. Toggling the box sets the enabled flag
 * directly on the AdditionalService object in the caller's list, so the caller reads the choices
 * back from that list.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.entity.AdditionalService;

public class AdditionalServiceAdapter extends ArrayAdapter<AdditionalService> {
    public AdditionalServiceAdapter(Context context, List<AdditionalService> services) {
        super(context, R.layout.item_document, services);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final AdditionalService service = getItem(position);
        // A fresh row is inflated on every call, so the checkbox never keeps a listener bound to
        // another service.
        LinearLayout view = (LinearLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_additional_service, parent, false);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText(service.getName());
        CheckBox cbxEnabled = (CheckBox) view.findViewById(R.id.cbxEnabled);
        // The state is set before the listener is attached, so showing the row does not call
        // setEnabled.
        cbxEnabled.setChecked(service.enabled());
        cbxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                service.setEnabled(isChecked);
            }
        });
        return view;
    }
}
