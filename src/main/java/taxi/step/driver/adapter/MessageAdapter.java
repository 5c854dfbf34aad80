/*
 * Lists messages from the local table, newest first, with outgoing ones prefixed "Вы: ". A message
 * counts as unread while date_read is null. Unread rows are drawn bold and, two seconds after
 * binding, are stamped with the current time and the list is refreshed. Each row's answer button
 * looks up the subject of the thread's root message and passes the root id with a "Re: " subject
 * to the subclass's onAnswer.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

public abstract class MessageAdapter extends CursorAdapter {
    /**
     * The last column gives the thread root. A message with id_parent 0 is its own root, and a
     * reply gives its parent. For example, reply 12 with id_parent 5 gives 5, and message 5 gives
     * 5.
     */
    private static final String SQL = "select _id, date_create, message, date_read, subject, outgoing, case when id_parent = 0 then _id else id_parent end from message order by date_create desc";
    private Context context;
    public MessageAdapter(Context context) {
        super(context, STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null), 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            final long id = cursor.getLong(0);
            Date date = Constants.sdfSource.parse(cursor.getString(1));
            String message = cursor.getString(2);
            // Only the presence of date_read matters here, not its value.
            boolean read = !cursor.isNull(3);
            final String subject = cursor.getString(4);
            boolean outgoing = cursor.getInt(5) > 0;
            final long parentId = cursor.getLong(6);
            TextView tvSubject = (TextView) view.findViewById(R.id.tvSubject);
            TextView tvDateCreate = (TextView) view.findViewById(R.id.tvDateCreate);
            TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            ImageButton bnAnwser = (ImageButton) view.findViewById(R.id.bnAnswer);
            tvSubject.setText((outgoing ? "Вы: " : "") + subject);
            tvDateCreate.setText(Constants.sdfShort.format(date));
            tvMessage.setText(message);
            tvSubject.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
            tvDateCreate.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
            tvMessage.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
            if (!read) {
                // After 2000 ms on the main thread, date_read is set to the current time in the
                // millisecond format and refresh rebinds the list. The row then counts as read, so
                // it is not posted again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        STDriverApp.getApplication(context).getDatabase()
                                .execSQL("update message set date_read = ? where _id = ?",
                                        new String[]{Constants.sdfSourceMillis.format(new Date()), String.valueOf(id)});
                        refresh();
                    }
                }, 2000);
            }
            bnAnwser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This row's subject is the fallback. When the root message exists, its
                    // subject is used instead, so answering reply "Re: Оплата" under root "Оплата"
                    // gives "Re: Оплата" rather than "Re: Re: Оплата".
                    String sub = "Re: " + subject;
                    Cursor c = STDriverApp.getApplication(context).getDatabase().rawQuery("select subject from message where _id = ?", new String[]{String.valueOf(parentId)});
                    if (c.moveToFirst()){
                        sub = "Re: " + c.getString(0);
                    }
                    // The lookup cursor is closed before control passes to the subclass.
                    c.close();
                    onAnswer(parentId, sub);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs the query. changeCursor replaces and closes the old cursor, which redraws the rows.
     */
    public void refresh() {
        changeCursor(STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null));
    }

    /**
     * Receives the thread root id and the prepared "Re: " subject.
     */
    protected abstract void onAnswer(long parentId, String subject);
}
