/*
 * Drives the app's system-side behaviour end to end. Each test sets the test server's state
 * through Host.dispatcher, logs in or launches through Host, then polls with host.until until
 * screens, dialogs, services or the server's own logs reach the expected state. Robolectric
 * shadows play the device: the package manager's signers, the download manager, the power,
 * location and Wi-Fi managers and the recorded broadcasts. Intents the app sends outside itself
 * are read from host.external. Device state that outlives one test, such as the default time zone,
 * is put back by the test that changes it.
 */
package taxi.step.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import taxi.step.driver.activity.BlockedActivity;
import taxi.step.driver.activity.MainActivity;
import taxi.step.driver.activity.ProfileActivity;
import taxi.step.driver.tools.Constants;

/** The app's system-side jobs: blocked screen, update, logging, boot, settings prompts, crash reports, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test starts with its
     * own Host.
     */
    private final Host host = new Host();

    /**
     * Reaches the app's STDriverApp object from host.app, for flags such as isProfileLoaded,
     * isBlocked and isOnShift.
     */
    private STDriverApp app() {
        return STDriverApp.getApplication(host.app);
    }

    /**
     * Returns "" when no alert dialog has been shown or the latest one is closed. So a non-empty
     * result waits for a visible dialog, and "" shows that it has gone.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /**
     * Looks up the view on whichever activity is on top at call time, so inside host.until it
     * follows screen changes.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Matches any intent recorded in host.external, earlier ones included, so it proves the action
     * went out at some point in the test, not just now.
     */
    private boolean external(String action) {
        return host.external.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Counts the server-logged requests for the login, so a test can wait for further polling
     * replies.
     */
    private static int actions(String login) {
        return Host.actions(login).size();
    }

    @Test
    public void blockedDriverSeesBlockedScreenUntilUnblocked() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> app().isProfileLoaded(), 30));
        // Blocks the driver on the server for one day; the reply's message carries the end date
        // that the screen must show.
        String message = new JSONObject(Host.dispatcher("block", "login", "9001234567", "until", "+1d")).getString("message");
        assertTrue(host.until(() -> host.top() instanceof BlockedActivity, 30));
        // Cuts the message from index 8 up to its first ';', parses that with sdfSource and
        // reformats it with sdfShort, the form the screen shows after " до ".
        String until = Constants.sdfShort.format(Constants.sdfSource.parse(message.substring(8, message.indexOf(';'))));
        assertEquals(String.format(host.app.getString(R.string.block_string), " до " + until), text(R.id.tvBlocked));
        assertEquals(View.GONE, host.top().findViewById(R.id.bnProfile).getVisibility());
        // A one-day block counts down from under 24 hours, so a few seconds in the timer reads
        // 23:59:ss. Waiting for a different text afterwards proves that it ticks.
        assertTrue(host.until(() -> text(R.id.tvTimer).startsWith("23:59:"), 5));
        String shown = text(R.id.tvTimer);
        assertTrue(host.until(() -> !text(R.id.tvTimer).equals(shown), 5));

        // blocked for documents: the next reply changes the text and shows the profile button
        Host.dispatcher("block", "login", "9001234567", "docs", "1");
        assertTrue(host.until(() -> text(R.id.tvBlocked).equals(host.app.getString(R.string.documents_block_string)), 30));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.bnProfile).getVisibility());
        host.top().findViewById(R.id.bnProfile).performClick();
        host.step();
        assertTrue(host.top() instanceof ProfileActivity);
        // further BLOCKED replies leave the profile open
        int before = actions("9001234567");
        // Two more logged requests mean at least two more replies have come while the profile
        // screen is open.
        assertTrue(host.until(() -> actions("9001234567") >= before + 2, 30));
        host.step();
        assertTrue(host.top() instanceof ProfileActivity);
        host.top().onBackPressed();
        host.step();
        assertTrue(host.top() instanceof BlockedActivity);

        Host.dispatcher("unblock", "login", "9001234567");
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 30));
        assertFalse(app().isBlocked());
    }

    @Test
    public void updateDialogCountsDownAndOnlyTheSameSignerIsInstalled() {
        Host.dispatcher("version", "version", "2", "before", "+50h");
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> !dialogText().isEmpty(), 20));
        // 50 hours less the seconds that pass before the dialog shows is 2 days, 1 hour and 59
        // minutes, the three format arguments.
        assertEquals(String.format(host.app.getString(R.string.update_notification), 2, 1, 59), dialogText());
        Toolbar toolbar = host.top().findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_update).isVisible());

        // the device signs the installed app; its package parser reads the downloaded file as another signer's
        PackageManager pm = host.app.getPackageManager();
        // Both signers are set before the positive button starts the download: the installed app
        // gets one signature and the downloaded file's archive info gets another.
        shadowOf(pm).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "STDriver.apk");
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = host.app.getPackageName();
        foreign.signatures = new Signature[]{new Signature("0d0e0f")};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), foreign);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        DownloadManager dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request must be queued, for the app's package file.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://api.service.example/app/STDriver.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // host.downloads() completes the queued download. With a foreign signer the file is
        // removed, no install intent goes out and the main screen stays on top.
        host.downloads();
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, shadowOf(shadowOf(dm).getRequest(0)).getStatus());
        assertFalse(apk.exists());
        assertFalse(external(Intent.ACTION_VIEW));
        assertTrue(host.top() instanceof MainActivity);

        // the menu item downloads again; this time the file is signed like the app
        PackageInfo same = new PackageInfo();
        same.packageName = host.app.getPackageName();
        same.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), same);
        // The menu item queues a second download. With the matching signer the file is kept, and
        // an ACTION_VIEW intent with the package-archive type and the file's URI goes out.
        shadowOf(host.top()).clickMenuItem(R.id.menu_update);
        host.downloads();
        assertTrue(apk.exists());
        Intent install = host.external.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // No activity is left on top once the install intent has gone out.
        assertNull(host.top());
    }

    @Test
    public void updateDueInWholeHoursShowsTheTimeLeft() {
        // 3650 seconds is 1 hour, 0 minutes and 50 seconds. Even after a few seconds pass, the
        // arguments stay 0 days, 1 hour and 0 minutes.
        Host.dispatcher("version", "version", "2", "before", "+3650s");
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> !dialogText().isEmpty(), 20));
        assertEquals(String.format(host.app.getString(R.string.update_notification), 0, 1, 0), dialogText());
    }

    @Test
    public void updatePastItsDeadlineShowsObsoleteNotification() {
        // A deadline one hour past gives the obsolete text instead of a countdown.
        Host.dispatcher("version", "version", "2", "before", "-1h");
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> !dialogText().isEmpty(), 20));
        assertEquals(host.app.getString(R.string.obsolete_notification), dialogText());
    }

    @Test
    public void serverSwitchesLoggingServiceThatUploadsTheLog() throws Exception {
        Host.dispatcher("logging", "login", "9001234567", "on", "1");
        // a long message: the app logs the reply that brings it, so the log rolls over to a log_ file
        Host.dispatcher("message", "login", "9001234567", "text", "0123456789".repeat(7000));
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> host.service(LoggingService.class) != null, 20));
        // Polls the server's list of uploaded log files until it is not empty; the first file must
        // have content and hold API log lines.
        assertTrue(host.until(() -> !Host.dispatcher("logcat", "login", "9001234567").contains("\"files\":[]"), 60));
        JSONObject file = new JSONObject(Host.dispatcher("logcat", "login", "9001234567")).getJSONArray("files").getJSONObject(0);
        assertTrue(file.getInt("size") > 0);
        assertTrue(file.getString("text").contains("I/API: "));

        Host.dispatcher("logging", "login", "9001234567", "on", "0");
        // Switching logging off must stop the service and end every child process of the JVM, the
        // log reader included.
        assertTrue(host.until(() -> host.service(LoggingService.class) == null, 30));
        assertTrue(host.until(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), 10));
    }

    @Test
    public void bootStartsServicesThatLogInWithTheSavedDriver() throws Exception {
        // The credentials are saved before the boot broadcast, so the services can log in with no
        // screen open.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("login", "9001234567").putString("password", "1234").apply();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        assertTrue(host.service(CoreService.class) != null);
        assertTrue(host.service(LocationSendingService.class) != null);
        assertTrue(host.until(() -> app().isLoggedIn(), 30));
        // The first action the server logged for this driver must be the login made by the
        // services.
        assertEquals("login", new JSONObject(Host.dispatcher("log", "login", "9001234567")).getJSONArray("log")
                .getJSONObject(0).getString("action"));

        // the driver drives no truck: once the profile is in, the location service stops and lets go of all it held
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(host.until(() -> host.service(LocationSendingService.class) == null, 30));
        assertTrue(host.until(() -> shadowOf(wifi).getActiveLockCount() == 0, 10));   // CoreService's lasts a cycle
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Counts the location listeners before a location send is requested. An unchanged count
        // after the step shows that the stopped service registers none.
        int listening = shadowOf(location).getLocationUpdateListeners().size();
        app().getEventManager().notifyNeedToSendLocation();
        host.step();
        assertEquals(listening, shadowOf(location).getLocationUpdateListeners().size());
    }

    @Test
    public void shiftStartPromptsForTimePowerAndLocationSettings() {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> app().isProfileLoaded(), 30));
        String timeSettings = host.app.getString(R.string.mes_time_settings);

        // the device's clock is at UTC+5 (the zone is set back for the next test's app)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        try {
            shift();
            assertTrue(host.until(() -> dialogText().equals(timeSettings), 30));
        } finally {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        }
        // The positive button closes the prompt and sends the date-settings intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("", dialogText());
        assertTrue(external(Settings.ACTION_DATE_SETTINGS));

        // Moscow time, but set by hand
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        // Two taps: the first ends the running shift and the second starts one, so each check runs
        // on a shift start.
        shift();
        shift();
        assertTrue(host.until(() -> dialogText().equals(timeSettings), 30));
        // The prompt is dismissed so that later dialogText reads do not see it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Time is automatic again but battery optimisation is not ignored, so the shift start
        // requests the exemption with a package: URI for the app.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        shift();
        shift();
        assertTrue(host.until(() -> external(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), 30));
        assertEquals(Uri.parse("package:taxi.step.driver"), host.external.get(host.external.size() - 1).getData());

        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        // With the exemption granted and GPS off, the shift start opens the location source
        // settings.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shift();
        shift();
        assertTrue(host.until(() -> external(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 30));
    }

    /** Taps the shift button and waits until the shift has turned. */
    private void shift() {
        // The state is read before the tap, so the wait ends on a change in either direction.
        boolean on = app().isOnShift();
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(() -> app().isOnShift() != on, 30));
    }

    @Test
    public void crashReportGoesToTheServerThroughTheProxy() throws Exception {
        host.launch();
        // The thread has no handler of its own, so its exception goes to the process-wide default
        // uncaught-exception handler, where the app's crash reporting picks it up.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash in the app");
        });
        crash.start();
        // Polls the server's received reports until one holds the exception message.
        assertTrue(host.until(() -> Host.dispatcher("acra").contains("crash in the app"), 30));
        JSONObject report = new JSONObject(Host.dispatcher("acra")).getJSONArray("reports").getJSONObject(0);
        // The report must arrive as a PUT to the report database's update path, with a JSON body
        // naming the package and starting its stack trace with the exception.
        assertEquals("PUT", report.getString("method"));
        assertTrue(report.getString("uri").startsWith("http://203.0.113.10:5984/acra-reports/_design/acra-storage/_update/report/"));
        JSONObject body = new JSONObject(report.getString("body"));
        assertEquals("taxi.step.driver", body.getString("PACKAGE_NAME"));
        assertTrue(body.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: crash in the app"));
    }

    @Test
    public void firstMainScreenAsksForTheShortcutOnce() {
        // The first main screen after login broadcasts one install-shortcut intent, named after
        // the app and launching StartActivity.
        assertTrue(host.login("9001234567", "1234"));
        List<Intent> shortcuts = shortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals(host.app.getString(R.string.app_name), shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent start = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("taxi.step.driver.activity.StartActivity", start.getComponent().getClassName());

        // back closes the app; the launcher opens a new main screen
        host.top().onBackPressed();
        host.step();
        assertNull(host.top());
        // A new launch of the main screen sends no second request, so the count stays at 1.
        assertTrue(host.launch() instanceof MainActivity);
        assertEquals(1, shortcuts().size());
    }

    /**
     * The shadow application's recorded broadcasts build up over the whole test; only the
     * launcher's install-shortcut action is kept.
     */
    private List<Intent> shortcuts() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
                .collect(Collectors.toList());
    }
}
