/*
 * Robolectric tests for driver messages: the unread badge on the toolbar icon, bold subjects for
 * unread rows, read marks kept on the phone and then reported to the server, and new messages and
 * replies. A sent message first shows with a negative local id and later with the server's id. The
 * helpers read the server's message list through Host.dispatcher and count read but unreported
 * rows in the app's message table with SQL. They also render list rows through the adapter to read
 * subject text and typeface.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private final Host host = new Host();

    /** The messages the stand-in keeps for the driver. */
    private static JSONArray messages() {
        // A JSON error is rethrown unchecked, so callers and lambdas need no throws clause.
        try {
            return new JSONObject(Host.dispatcher("driver", "login", "9001234567")).getJSONObject("driver")
                    .getJSONArray("messages");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first server message whose subject matches exactly, or null when none does.
     */
    private static JSONObject message(String subject) {
        JSONArray all = messages();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("subject").equals(subject)) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    /** Messages read on the phone that the server has not yet been told of. */
    private int unsentReadMarks() {
        // Counts rows that have a read date but a read_notified flag still at 0. A count query
        // yields one row, so -1 comes only from an empty cursor; the finally block closes the
        // cursor on every path.
        Cursor c = STDriverApp.getApplication(host.app).getDatabase()
                .rawQuery("select count(*) from message where not date_read is null and read_notified = 0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private View messagesIcon() {
        // The messages menu item has a custom action view that holds the badge and takes the
        // click.
        return ((Toolbar) host.top().findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.menu_messages).getActionView();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String subject(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.tvSubject)).getText().toString();
    }

    /**
     * A row is bold when its subject typeface has the BOLD bit; a null typeface counts as not
     * bold.
     */
    private static boolean bold(ListView list, int i) {
        Typeface face = ((TextView) row(list, i).findViewById(R.id.tvSubject)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Fills the latest dialog and presses its positive button. A null subject leaves the subject
     * field untouched, which is how replies keep their prefilled, disabled subject.
     */
    private static AlertDialog send(String subject, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (subject != null) {
            ((EditText) dialog.findViewById(R.id.edSubject)).setText(subject);
        }
        ((EditText) dialog.findViewById(R.id.edMessage)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void badgeCountsUnreadMessagesAndOpeningThemMarksThemRead() throws Exception {
        // One more unread message is added before login; the badge must then read 2.
        int id = new JSONObject(Host.dispatcher("message", "login", "9001234567", "subject", "График",
                "text", "Завтра высокий спрос с 8 до 10.")).optInt("id");
        assertTrue(host.login("9001234567", "1234"));
        TextView badge = messagesIcon().findViewById(R.id.tvNewMessages);
        assertTrue(host.until(() -> badge.isShown() && badge.getText().toString().equals("2"), 30));

        messagesIcon().performClick();
        host.step();
        assertTrue(host.top() instanceof MessagesActivity);
        ListView lvMessages = host.top().findViewById(R.id.lvMessages);
        // Three rows: the new message, the driver's own reply shown with the Вы: prefix, and
        // another incoming one. Unread incoming rows start bold and must turn normal within a few
        // steps once the screen has shown them.
        assertEquals(3, lvMessages.getCount());
        assertEquals("График", subject(lvMessages, 0));
        assertEquals("Вы: Re: Добро пожаловать", subject(lvMessages, 1));
        assertTrue(bold(lvMessages, 0));
        assertFalse(bold(lvMessages, 1));
        assertTrue(bold(lvMessages, 2));
        assertTrue(host.until(() -> !bold(lvMessages, 0) && !bold(lvMessages, 2), 5));

        host.top().onBackPressed();
        host.step();
        assertTrue(host.top() instanceof MainActivity);
        // Back on the main screen the badge is hidden, since nothing is unread.
        assertFalse(messagesIcon().findViewById(R.id.tvNewMessages).isShown());
        // the next messages exchange tells the server
        assertTrue(host.until(() -> unsentReadMarks() == 0, 45));
        // The server keeps the same id for the message and now holds a read date on both incoming
        // messages.
        assertEquals(id, message("График").optInt("id"));
        assertFalse(message("График").isNull("date_read"));
        assertFalse(message("Добро пожаловать").isNull("date_read"));
    }

    @Test
    public void newMessageAndReplyReachTheServer() {
        assertTrue(host.login("9001234567", "1234"));
        messagesIcon().performClick();
        host.step();
        assertTrue(host.top() instanceof MessagesActivity);
        ListView lvMessages = host.top().findViewById(R.id.lvMessages);

        shadowOf(host.top()).clickMenuItem(R.id.menu_new_message);
        host.step();
        // The new message shows at once at the top with a negative local id; after the next
        // exchange the list still has three rows but row 0 carries the positive id of the server's
        // copy.
        send("Путевой лист", "Где получить путевой лист?");
        host.step();
        assertEquals("Вы: Путевой лист", subject(lvMessages, 0));
        // the next messages exchange sends it; the server's copy replaces the local one
        assertTrue(lvMessages.getAdapter().getItemId(0) < 0);
        assertTrue(host.until(() -> lvMessages.getCount() == 3 && lvMessages.getAdapter().getItemId(0) > 0, 45));
        JSONObject sent = message("Путевой лист");
        // The server's copy is marked outgoing, holds the body under message and has no parent,
        // since it starts its own thread.
        assertEquals(sent.optInt("id"), lvMessages.getAdapter().getItemId(0));
        assertTrue(sent.optBoolean("outgoing"));
        assertEquals("Где получить путевой лист?", sent.optString("message"));
        assertTrue(sent.isNull("id_parent"));

        // a reply to the dispatcher's message goes to its thread under the thread's subject
        int root = -1;
        // Finds the welcome message's row by subject; if several rows match, the last wins, and
        // root stays -1 if none does.
        for (int i = 0; i < lvMessages.getCount(); i++) {
            if (subject(lvMessages, i).equals("Добро пожаловать")) {
                root = i;
            }
        }
        // Its answer button opens the reply dialog with the subject prefilled as Re: plus the
        // thread subject and locked.
        lvMessages.getChildAt(root).findViewById(R.id.bnAnswer).performClick();
        host.step();
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        EditText edSubject = reply.findViewById(R.id.edSubject);
        assertEquals("Re: Добро пожаловать", edSubject.getText().toString());
        assertFalse(edSubject.isEnabled());
        // The reply adds a fourth row, first with a negative id and then with the server id; the
        // server's last message must be outgoing with parent id 801 and the thread's subject.
        send(null, "Документы загрузил.");
        host.step();
        assertEquals(4, lvMessages.getCount());
        assertTrue(lvMessages.getAdapter().getItemId(0) < 0);
        assertTrue(host.until(() -> lvMessages.getCount() == 4 && lvMessages.getAdapter().getItemId(0) > 0, 45));
        JSONArray all = messages();
        JSONObject last = all.optJSONObject(all.length() - 1);
        assertEquals("Re: Добро пожаловать", last.optString("subject"));
        assertEquals(801, last.optInt("id_parent"));
        assertTrue(last.optBoolean("outgoing"));
    }
}
