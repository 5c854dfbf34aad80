/*
 * Edits a list of phone numbers that belongs to the caller, one row per entry. Typing writes the
 * text straight back into that list. The remove button deletes the entry, and addPhone appends an
 * empty one. validate marks every entry that is not exactly ten digits and shows an error label on
 * those rows. After each change of size and after each validation, the subclass's update is called
 * with a flag telling whether validation ran.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import taxi.step.driver.R;

public abstract class AddPhonesAdapter extends STDriverAdapter<String> {
    private List<String> phones;
    /**
     * Holds the indexes into phones that failed the last validate. An index is dropped as soon as
     * its row is edited.
     */
    private Set<Integer> invalidPhones;
    public AddPhonesAdapter(Context context, List<String> phones) {
        super(context, R.layout.item_add_phone, phones);
        this.phones = phones;
        invalidPhones = new HashSet<>();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call, so no text watcher or click listener from an
        // earlier row is carried over.
        final View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_add_phone, parent, false);
        final TextView tvNumberError = (TextView) view.findViewById(R.id.tvNumberError);
        EditText edPhone = (EditText) view.findViewById(R.id.edPhone);
        // The text is set before the watcher is attached, so the first fill neither writes back
        // nor hides the error label.
        edPhone.setText(getItem(position).toString());
        edPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("API", "afterTextChanged");
                phones.set(position, editable.toString());
                invalidPhones.remove(position);
                tvNumberError.setVisibility(View.GONE);
            }
        });
        ImageButton bnRemove = (ImageButton) view.findViewById(R.id.bnRemove);
        bnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing an entry shifts every later index down by one. validate then recomputes
                // invalidPhones against the new indexes, and it also calls update(true) after this
                // update(false).
                phones.remove(position);
                notifyDataSetChanged();
                update(false);
                validate();
            }
        });
        tvNumberError.setVisibility(invalidPhones.contains(position) ? View.VISIBLE : View.GONE);
        return view;
    }

    public void addPhone() {
        // The new empty entry is not checked here. It fails the ten-digit check at the next
        // validate.
        phones.add(new String());
        notifyDataSetChanged();
        update(false);
    }

    public boolean validate() {
        invalidPhones.clear();
        for (int i = 0; i < phones.size(); i++) {
            // For example, "9161234567" passes, while "+79161234567" or "916 123 45 67" is marked
            // invalid.
            if (!phones.get(i).matches("\\d{10}")) invalidPhones.add(i);
        }
        notifyDataSetChanged();
        update(true);
        // Returns true only when every entry matched, and also for an empty list.
        return invalidPhones.size() == 0;
    }

    public abstract void update(boolean validate);
}
