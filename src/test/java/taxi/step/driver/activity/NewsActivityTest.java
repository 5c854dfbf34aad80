/*
 * Drives the news, referral-actions and conditions-and-rules screens end to end through a Host.
 * Each test logs in, waits until the toolbar overflow title carries an unread count in brackets,
 * and opens the screen from the menu. It then checks the list rows or the loaded page. The news
 * and conditions tests go back afterwards and check that the count has left the title. Helpers
 * read a menu title by opening and closing the overflow menu, read row text, and test the content
 * typeface for bold, which is how unread rows are told apart.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import taxi.step.driver.Host;
import taxi.step.driver.R;

/** News, invite a friend and conditions and rules: fetched every 30 network cycles, from the fifth on. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * JUnit creates a new test instance for each test method, so every test starts with its own
     * Host and nothing carries over between tests.
     */
    private final Host host = new Host();

    /** The title of a menu item as the driver sees it on opening the menu. */
    private String title(int item) {
        Toolbar toolbar = host.top().findViewById(R.id.my_toolbar);
        // The menu must be shown and a step run before its items are read. It is hidden again with
        // a step afterwards, so the next call starts from a closed menu.
        toolbar.showOverflowMenu();
        host.step();
        String title = toolbar.getMenu().findItem(item).getTitle().toString();
        toolbar.hideOverflowMenu();
        host.step();
        return title;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.tvContent)).getTypeface();
        // A null typeface counts as not bold. The BOLD bit is masked out of the style, so
        // BOLD_ITALIC also counts as bold.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private void back() {
        host.top().onBackPressed();
        host.step();
        // Leaving any of these screens must land back on the main screen.
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void newsCountInTheMenuAndTheListMarksThemRead() {
        assertTrue(host.login("9001234567", "1234"));
        // The count must appear in the title before the screen is opened. The second argument
        // bounds how long host.until keeps trying.
        assertTrue(host.until(() -> title(R.id.menu_news).equals("Новости (2)"), 45));

        shadowOf(host.top()).clickMenuItem(R.id.menu_news);
        host.step();
        assertTrue(host.top() instanceof NewsActivity);
        ListView lvNews = host.top().findViewById(R.id.lvNews);
        assertEquals(2, lvNews.getCount());
        // The second row starts unread and shows its content cut short with an ellipsis until it
        // is tapped.
        View older = lvNews.getChildAt(1);
        assertEquals("Новые тарифы", text(older, R.id.tvTitle));
        assertEquals("С понедельника действуют новые тарифы для поездок ...", text(older, R.id.tvContent));
        assertTrue(bold(older));
        // A tap expands the row in place to the full content.
        older.performClick();
        assertEquals("С понедельника действуют новые тарифы для поездок в аэропорты.", text(older, R.id.tvContent));
        // shown for two seconds, both are marked read; the opened one stays open
        assertTrue(host.until(() -> !bold(lvNews.getChildAt(0)) && !bold(lvNews.getChildAt(1)), 5));
        assertEquals("С понедельника действуют новые тарифы для поездок в аэропорты.",
                text(lvNews.getChildAt(1), R.id.tvContent));
        // a row of the other, still shortened, news recycled for the opened one keeps its text on a tap
        View recycled = lvNews.getAdapter().getView(1, lvNews.getAdapter().getView(0, null, lvNews), lvNews);
        recycled.performClick();
        assertEquals("С понедельника действуют новые тарифы для поездок в аэропорты.", text(recycled, R.id.tvContent));

        back();
        // With both news items read, the title loses its bracketed count.
        assertEquals("Новости", title(R.id.menu_news));
    }

    @Test
    public void inviteAFriendSharesTheReferralLinkFromLogin() {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> title(R.id.menu_actions).equals("Пригласить друзей (2)"), 45));

        shadowOf(host.top()).clickMenuItem(R.id.menu_actions);
        host.step();
        assertTrue(host.top() instanceof ActionsActivity);
        ListView lvActions = host.top().findViewById(R.id.lvActions);
        assertEquals(2, lvActions.getCount());
        // Row 0 is a plain action with no button; row 1 is the invite, which has the share button.
        View plain = lvActions.getChildAt(0);
        View invite = lvActions.getChildAt(1);
        assertEquals("Ночные смены", text(plain, R.id.tvTitle));
        assertFalse(plain.findViewById(R.id.bnAction).getVisibility() == View.VISIBLE);
        assertEquals("Приведи друга", text(invite, R.id.tvTitle));

        invite.findViewById(R.id.bnAction).performClick();
        host.step();
        // The most recent entry in host.external must be the chooser that wraps the send intent.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the invite message followed by the referral link with its ref
        // parameter.
        assertEquals("Скачай приложение, получи 500р. бонусом на баланс и начни работать сейчас: "
                + "https://service.example/invite?ref=STDRIVER", share.getStringExtra(Intent.EXTRA_TEXT));
        // the invite row, recycled for the plain action, hides the button
        View recycled = lvActions.getAdapter().getView(0, invite, lvActions);
        assertFalse(recycled.findViewById(R.id.bnAction).getVisibility() == View.VISIBLE);
        // nor does a tap on it show the invite's text
        recycled.performClick();
        assertEquals("Комиссия 5% за заказы с 0:00 до 6:00.", text(recycled, R.id.tvContent));
    }

    @Test
    public void conditionsAndRulesAreUnpackedShownAndMarkedSeen() {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> title(R.id.menu_cr).equals("Условия и правила (1)"), 45));
        // The conditions arrive unpacked into a cr folder in the app's files directory, and
        // index.html must exist before the screen is opened.
        File index = new File(host.app.getFilesDir(), "cr/index.html");
        assertTrue(index.isFile());

        shadowOf(host.top()).clickMenuItem(R.id.menu_cr);
        host.step();
        assertTrue(host.top() instanceof CRActivity);
        WebView wvDocument = host.top().findViewById(R.id.wvDocument);
        // The WebView loads the unpacked page through a file URL built from its absolute path.
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(wvDocument).getLastLoadedUrl());
        // Opening the screen must set cr.updated to false. The default of true makes a missing key
        // fail this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("cr.updated", true));

        back();
        // Once the conditions have been seen, the title drops its count.
        assertEquals("Условия и правила", title(R.id.menu_cr));
    }
}
