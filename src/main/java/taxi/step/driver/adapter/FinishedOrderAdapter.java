/*
 * Lists finished orders from the local table, newest first. Each row is one text view holding the
 * date, source, destination and cost. setFilter only stores the date bounds, and refresh builds
 * the query arguments from them, so refresh has to be called after setFilter for the filter to
 * take effect.
 */
package taxi.step.driver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

public class FinishedOrderAdapter extends CursorAdapter {
    /**
     * The first argument acts as a switch. An empty string matches every row; any other value
     * applies the between range, which compares date_start as text in the sdfSource format.
     */
    private static final String SQL = "select _id, date_start, source, destination, cost, id_transport_service_type, transport_service_options from finished_order where ? = '' or date_start between ? and ? order by date_start desc";
    private Context context;
    private Date dateFrom, dateTo;
    public FinishedOrderAdapter(Context context) {
        // All three arguments are empty, so the list starts unfiltered.
        super(context, STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, new String[]{"", "", ""}), 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_order, parent, false);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        try {
            Date date = Constants.sdfSource.parse(cursor.getString(1));
            String source = cursor.getString(2);
            String destination = cursor.getString(3);
            // The cost is printed with Double's default text form. For example, 350 becomes "Сумма
            // 350.0 р.".
            Double cost = cursor.getDouble(4);
            String date_ = Constants.sdfShort.format(date);
            String cost_ = "Сумма " + cost + " р.";
            ((TextView) view).setText(date_ + "\r\n" + source + "\r\n" + destination + "\r\n" + cost_);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        // With no dateFrom, the switch is empty and every order is shown, whatever dateTo is. With
        // both dates set, the switch is "1" and the range is bound. With only dateFrom set, the
        // lower bound is sent empty as well.
        changeCursor(STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, new String[] {
                dateFrom == null ? "" : "1",
                dateFrom == null || dateTo == null ? "" : Constants.sdfSource.format(dateFrom),
                dateTo == null ? "" : Constants.sdfSource.format(dateTo),
        }));
    }

    public void setFilter(Date dateFrom, Date dateTo) {
        // One day is added so the whole end day is included. For example, an end of the 10th at
        // 00:00 becomes the 11th at 00:00, and because between is inclusive, the 11th at exactly
        // 00:00 also matches.
        if (dateTo != null) dateTo = new Date(dateTo.getTime() + 24*60*60*1000);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }
}
