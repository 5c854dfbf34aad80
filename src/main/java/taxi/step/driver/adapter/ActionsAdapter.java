/*
 * Lists rows of the local action table, most recently edited first, and binds each row to a title,
 * a content text and an optional action button. Content longer than 50 characters is cut short
 * until the row is tapped. The ids of opened rows are kept in a set that survives rebinding and
 * can be taken out and put back through the getter and setter. Unread rows are drawn bold and, two
 * seconds after binding, are marked read in the database. refresh then re-runs the query so the
 * rows redraw. Rows tagged as an invite-a-friend action get a button that shares the referral
 * link.
 */
package taxi.step.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

public class ActionsAdapter extends CursorAdapter {
    /**
     * bindView reads columns by index, so this order (_id, title, content, date_edit, read, tag)
     * must stay as it is. date_edit is used only for sorting.
     */
    private static String SQL = "select _id, title, content, date_edit, read, tag from action order by date_edit desc";
    /**
     * Holds the ids of rows whose full content has been opened. bindView checks it so that a row
     * stays expanded when it is bound again after a refresh or a scroll.
     */
    private HashSet<Long> expanded;
    private Context context;

    public ActionsAdapter(Context context) {
        // The cursor is opened at once from the application database. Flags 0 means the adapter
        // does not requery by itself, so only refresh replaces the data.
        super(context, STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null), 0);
        this.context = context;
        this.expanded = new HashSet<>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_action, parent, false);
    }

    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            // The id is read as an int and widened to long, so it matches the Long values stored
            // in expanded.
            final long id = cursor.getInt(0);
            String title = cursor.getString(1);
            final String content = cursor.getString(2);
            boolean read = cursor.getInt(4) == 1;
            String tag = cursor.getString(5);
            Log.i("API", "tag: " + tag);
            ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
            TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
            // For example, 120 characters of content in a row that is not expanded show the first
            // 50 plus "...". Tapping adds the id to expanded and sets the full text directly,
            // without a requery. Null content throws here and is caught below.
            if (content.length() > 50 && !expanded.contains(id)) {
                tvContent.setText(content.substring(0, 50) + "...");
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        expanded.add(id);
                        tvContent.setText(content);
                    }
                });
            } else {
                // Views are recycled, so the listener is cleared to stop a short or expanded row
                // from keeping a listener left by an earlier row.
                view.setOnClickListener(null);
                tvContent.setText(content);
            }
            tvContent.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
            if (!read) {
                // After 2000 ms on the main thread, the row is set to read = 1 and refresh rebinds
                // the list. The row then binds as read, so no further update is posted for it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        STDriverApp.getApplication(context).getDatabase()
                                .execSQL("update \"action\" set read = 1 where _id = ?", new String[]{String.valueOf(id)});
                        refresh();
                    }
                }, 2000);
            }
            // Hidden first because views are recycled. Only a row whose tag equals the invite
            // constant shows the button again.
            view.findViewById(R.id.bnAction).setVisibility(View.GONE);
            if (tag != null && tag.equals(Constants.Action.INVITE_A_FRIEND)) {
                Button bnAction = (Button) view.findViewById(R.id.bnAction);
                bnAction.setVisibility(View.VISIBLE);
                bnAction.setText("Пригласть друга");
                bnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String ref = STDriverApp.getApplication(context).getReferralLink();
                        // With no referral link yet, the user gets a toast and nothing is shared.
                        if (ref == null) {
                            Toast.makeText(context, "Реферальная ссылка будет доступна после того, как приложение залогинится", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Step Taxi Driver");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Скачай приложение, получи 500р. бонусом на баланс и начни работать сейчас: " + ref);
                        context.startActivity(Intent.createChooser(sharingIntent, "Выберите, куда отправить"));
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while binding is only printed, which can leave the recycled view showing
            // part of an earlier row.
            e.printStackTrace();
        }
    }

    /**
     * Runs the same query again. changeCursor swaps in the new cursor, closes the old one and
     * redraws the list.
     */
    public void refresh() {
        changeCursor(STDriverApp.getApplication(context).getDatabase().rawQuery(SQL, null));
    }

    public HashSet<Long> getExpanded() {
        return expanded;
    }

    /**
     * The new set is applied and the list is rebuilt, so the rows show the restored expansion
     * state.
     */
    public void setExpanded(HashSet<Long> expanded) {
        this.expanded = expanded;
        refresh();
    }
}
