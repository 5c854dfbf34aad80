/*
 * Image button that filters by a date range chosen in a calendar dialog. A click builds an
 * AlertDialog around a MaterialCalendarView in range mode, preselects the current range and marks
 * today with a green dot. Pressing OK reduces the picked days to their earliest and latest day,
 * stores them, switches the icon between its black form (no filter) and green form (filter set),
 * notifies the registered FilterChangedListener and saves the range in the application as two
 * millisecond values. setRange restores such a saved pair without opening the dialog.
 */
package taxi.step.driver.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.event.FilterChangedListener;

public class DateFilter extends AppCompatImageButton {
    /**
     * Either null, meaning no filter, or a list of exactly two dates: start at index 0 and end at
     * index 1.
     */
    private List<Date> range;
    private FilterChangedListener listener;
    private boolean finalStates;

    @SuppressWarnings("unused")
    public DateFilter(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateFilter(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, R.attr.orderStateFilterStyle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Дата");
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because AlertDialog.Builder.setView attaches it to the
                // dialog.
                View view = inflater.inflate(R.layout.dialog_calendar, null);
                final MaterialCalendarView calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
                calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
                calendarView.addDecorator(new TodayDecorator());
                // Reopening the dialog shows the last confirmed range.
                if (range != null) {
                    calendarView.selectRange(CalendarDay.from(range.get(0)), CalendarDay.from(range.get(1)));
                }
                builder.setView(view);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reaches this code; Cancel leaves range and the icon untouched.
                        List<CalendarDay> selectedDates = calendarView.getSelectedDates();
                        if (selectedDates.isEmpty()) {
                            range = null;
                            setImageResource(R.drawable.ic_clock_black);
                        } else {
                            range = new ArrayList<>();
                            // The selected days are not assumed sorted: min and max both start
                            // from the first element and are widened by the scan, so days 12, 10,
                            // 15 give min 10 and max 15, and a single selected day gives start
                            // equal to end.
                            CalendarDay min = selectedDates.get(0);
                            CalendarDay max = selectedDates.get(0);
                            for (CalendarDay date : selectedDates) {
                                if (date.isBefore(min)) {
                                    min = date;
                                }
                                if (date.isAfter(max)) {
                                    max = date;
                                }
                            }
                            range.add(min.getDate());
                            range.add(max.getDate());
                            setImageResource(R.drawable.ic_clock_green);
                        }
                        if (listener != null) {
                            listener.onFilterChanged(range == null ? null : range.get(0),
                                    range == null ? null : range.get(1));
                        }
                        // Persisted as {startMillis, endMillis}, the same shape setRange accepts,
                        // or as null when the filter is cleared.
                        STDriverApp.getApplication(context).setFinishedDateFilter(
                                range == null ? null : new long[]{range.get(0).getTime(), range.get(1).getTime()});
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });
    }

    public List<Date> getRange() {
        return range;
    }

    /**
     * Accepts null or an array holding at least two millisecond values, of which only indices 0
     * and 1 are read; unlike the dialog it notifies the listener but does not write the value back
     * to the application.
     */
    public void setRange(long[] range) {
        if (range == null) {
            this.range = null;
            setImageResource(R.drawable.ic_clock_black);
        } else {
            this.range = new ArrayList<>();
            this.range.add(new Date(range[0]));
            this.range.add(new Date(range[1]));
            setImageResource(R.drawable.ic_clock_green);
        }
        if (listener != null) {
            listener.onFilterChanged(range == null ? null : this.range.get(0),
                    range == null ? null : this.range.get(1));
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setOnChanged(FilterChangedListener listener) {
        this.listener = listener;
    }

    private static class TodayDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Builds a CalendarDay for the current date on every call, so the marked day follows
            // the clock.
            return day.equals(CalendarDay.from(new Date()));
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Marks today with a green dot of radius 5.
            view.addSpan(new DotSpan(5, Color.GREEN));
        }
    }
}
