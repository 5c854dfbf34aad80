package taxi.step.driver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import taxi.step.driver.activity.MainActivity;

/**
 * Plays the device's part for the app under Robolectric: starts the activities and services the
 * app asks for, connects bindService to a running service, fires due alarms while the clock moves
 * on with real time, and idles the main looper. None of the app's own logic is here.
 */
public class Host {
    private static final long STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps (settings screens, camera, browser...): recorded, not run. */
    public final List<Intent> external = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ServiceConnection> connected = new HashSet<>();
    private int startId;
    private Location position;
    private long lastFix;

    public Host() {
        // Every run starts from the stand-in server's data file.
        for (int i = 0; ; i++) {
            try {
                dispatcher("reset");
                break;
            } catch (RuntimeException e) {
                if (i == 100) {
                    throw e;
                }
                sleep(100);
            }
        }
        // The device settings the app checks: Moscow time, automatic time, no battery optimisation.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device plays the app's sounds (half a second each).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // unbindService does not call onServiceDisconnected on a device.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // A service that is not running can't be bound (BaseActivity binds with flags 0).
        for (Class<?> c : new Class<?>[]{CoreService.class, LocationSendingService.class, LoggingService.class}) {
            unbindable().add(new ComponentName(app, c));
        }
    }

    /** Starts the app from its launcher icon. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(intent);
        step();
        return top();
    }

    /** Starts the app from its launcher and logs in as the driver would; false if no main screen came. */
    public boolean login(String login, String password) {
        Activity start = launch();
        ((EditText) start.findViewById(R.id.edLogin)).setText(login);
        ((EditText) start.findViewById(R.id.edPassword)).setText(password);
        start.findViewById(R.id.bnLogin).performClick();
        return until(() -> top() instanceof MainActivity, 20);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> sc = services.get(c.getName());
        return sc == null ? null : (T) sc.get();
    }

    /** Runs the device for the given number of seconds. */
    public void run(double seconds) {
        until(() -> false, seconds);
    }

    /** Runs the device until the condition holds; false if it did not within the given seconds. */
    public boolean until(BooleanSupplier condition, double seconds) {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (position != null && SystemClock.elapsedRealtime() - lastFix >= 1000) {
                fix();
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device is at this place from now on: its GPS gives a fix every second. */
    public void position(double lat, double lng) {
        position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(lat);
        position.setLongitude(lng);
        position.setAccuracy(5);
        fix();
    }

    private void fix() {
        lastFix = SystemClock.elapsedRealtime();
        Location fix = new Location(position);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The driver presses Home: the screen in front goes to the background. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        stack.clear();
        step();
    }

    /** Does what the dispatch office does, through the stand-in server; returns its JSON reply. */
    public static String dispatcher(String command, String... params) {
        StringBuilder url = new StringBuilder("http://" + System.getProperty("server.host", "127.0.0.1") + ":"
                + System.getProperty("server.httpPort", "8480")
                + "/dispatcher/" + command + "?");
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String reply = new String(in.readAllBytes(), UTF_8);
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException(command + ": " + reply);
                }
                return reply;
            }
        } catch (IOException e) {
            throw new RuntimeException("stand-in server: " + e, e);
        }
    }

    /** The phone receives an SMS: an SMS_RECEIVED broadcast with a real 3GPP SMS-DELIVER PDU. */
    public void sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                       // no SMSC address
        pdu.write(0x04);                    // SMS-DELIVER, no more messages
        pdu.write(from.length());           // originating address: digits, international
        pdu.write(0x91);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);                       // protocol id
        pdu.write(0x08);                    // UCS-2 text
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x21}); // time stamp
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp"));
        step();
    }

    /** Does what is due now, until nothing more is. */
    public void step() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = services() | activities() | alarms();
        }
    }

    private boolean services() {
        boolean did = false;
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
            did = true;
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, sc);
                ComponentName cn = new ComponentName(app, name);
                IBinder binder = sc.get().onBind(intent);
                unbindable().remove(cn);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, binder);
                // A binding made with flags 0 before the service ran is connected now.
                for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
                    if (!shadowApp.getUnboundServiceConnections().contains(connection) && connected.add(connection)) {
                        connection.onServiceConnected(cn, binder);
                    }
                }
                runningServices();
            }
            sc.withIntent(intent).startCommand(0, ++startId);
            did = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
                did = true;
            }
        }
        return did;
    }

    private void stopService(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc != null) {
            sc.destroy();
            unbindable().add(new ComponentName(app, name));
            runningServices();
        }
    }

    private void runningServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private List<ComponentName> unbindable() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.getField(instrumentation, "unbindableComponents");
    }

    private boolean activities() {
        boolean did = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
            did = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    c.pause();
                }
                c.stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume().postResume().topActivityResumed(true);
                }
                did = true;
            }
        }
        foreground();
        return did;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent.setComponent(cn)).create();
        services();
        if (c.get().isFinishing()) {
            c.destroy();
            if (below != null && !below.get().isFinishing()) {
                below.resume();
            }
            return;
        }
        c.start().postCreate(null).resume().postResume().visible().topActivityResumed(true);
        stack.add(c);
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void foreground() {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = app.getPackageName();
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    private boolean alarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean did = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
                did = true;
            }
        }
        return did;
    }

    /** The texts shown on the screen in front: its views, an open dialog and the last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            if (top.getTitle() != null) {
                texts.add(top.getTitle().toString());
            }
            collect(top.getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getLatestToast() != null) {
            texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Saves the screen in front as a PNG (the test must run with GraphicsMode NATIVE). */
    public void png(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
