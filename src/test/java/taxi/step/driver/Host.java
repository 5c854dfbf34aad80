package taxi.step.driver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import taxi.step.driver.activity.MainActivity;

/**
 * Plays the device's part for the app under Robolectric: starts the activities and services the
 * app asks for, hands activity results back, connects bindService to a running service, fires due
 * alarms while the clock moves on with real time, idles the main looper and plays the camera app.
 * None of the app's own logic is here.
 */
public class Host {
    private static final long STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps (settings screens, camera, browser...): recorded, not run (see shoot for the camera). */
    public final List<Intent> external = new ArrayList<>();
    /** The activity that asked with startActivityForResult, by the activity started or the other app's intent. */
    private final Map<Object, Activity> askers = new IdentityHashMap<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ServiceConnection> connected = new HashSet<>();
    private final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    private int startId;
    private Location position;
    private long lastFix;
    private long downloaded;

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
        startActivity(intent, null);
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

    /**
     * The device recreates the screen in front (the screen turns, or the system ends it while the camera is in
     * front): it saves its state, is destroyed, and a new one is made from that state; results it asked for go to
     * the new one.
     */
    public Activity recreate() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        Activity old = top.get();
        top.recreate();
        askers.replaceAll((asked, asker) -> asker == old ? top.get() : asker);
        step();
        return top.get();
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

    /**
     * The device's DownloadManager finishes the downloads the app asked for: it fetches each url, saves it where the
     * app asked and broadcasts ACTION_DOWNLOAD_COMPLETE for it.
     */
    public void downloads() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request;
        while ((request = shadowOf(dm).getRequest(downloaded)) != null) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                File file = new File(download.getDestination().getPath());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), in.readAllBytes());
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloaded++));
        }
        step();
    }

    /** The driver's requests the stand-in server received, in order (of one action, or all with null). */
    public static List<JSONObject> log(String login, String action) {
        try {
            JSONArray log = new JSONObject(dispatcher("log", "login", login)).getJSONArray("log");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < log.length(); i++) {
                if (action == null || log.getJSONObject(i).getString("action").equals(action)) {
                    list.add(log.getJSONObject(i));
                }
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The names of the driver's requests the stand-in server received, in order. */
    public static List<String> actions(String login) {
        List<String> actions = new ArrayList<>();
        for (JSONObject entry : log(login, null)) {
            actions.add(entry.optString("action"));
        }
        return actions;
    }

    /** What the stand-in server holds for the driver. */
    public static JSONObject driver(String login) {
        try {
            return new JSONObject(dispatcher("driver", "login", login)).getJSONObject("driver");
        } catch (JSONException e) {
            throw new RuntimeException(e);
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

    /** The camera's picture, or a video of 64 KiB. */
    public File shoot() throws IOException {
        return shoot(65536);
    }

    /**
     * The camera app takes the shot the app last asked for (ACTION_IMAGE_CAPTURE or ACTION_VIDEO_CAPTURE): it
     * writes a small JPEG picture, or a video of the given size, to the intent's EXTRA_OUTPUT (the media store's
     * content: uri for the app's file: uri, see Media), else to a file of its own, and returns RESULT_OK (a video
     * with its uri as data) to the activity that asked.
     */
    public File shoot(int videoBytes) throws IOException {
        Intent asked = null;
        for (Intent i : external) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()) || MediaStore.ACTION_VIDEO_CAPTURE.equals(i.getAction())) {
                asked = i;
            }
        }
        if (asked == null || !askers.containsKey(asked)) {
            throw new IllegalStateException("the app asked for no shot");
        }
        external.remove(asked);
        boolean video = MediaStore.ACTION_VIDEO_CAPTURE.equals(asked.getAction());
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = output == null ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"))
                : "content".equals(output.getScheme()) ? media.file(output) : new File(output.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (video) {
                byte[] bytes = new byte[videoBytes];
                System.arraycopy(MP4_START, 0, bytes, 0, MP4_START.length);
                out.write(bytes);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF3366CC);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(askers.remove(asked)).receiveResult(asked, Activity.RESULT_OK,
                video ? new Intent().setData(output != null ? output : media.scan(file)) : null);
        step();
        return file;
    }

    /** An MP4 file's first box (ftyp). */
    private static final byte[] MP4_START = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    /**
     * The device's media store, as far as the app meets it: Intent hands a file: EXTRA_OUTPUT to the other app as
     * the content: uri that MediaStore.scanFile gives (for apps below API 30), and the camera hands out its videos
     * by such uris.
     */
    public static class Media extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
            return out;
        }

        synchronized Uri scan(File file) {
            files.add(file);
            return MediaStore.Files.getContentUri("external", files.size());
        }

        synchronized File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
                // A binding made with flags 0 before the service ran is connected now (not one that Robolectric
                // connected to another service).
                Map<ServiceConnection, Object> was = ReflectionHelpers.getField(
                        Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
                for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
                    if (was.containsKey(connection)
                            && !cn.equals(ReflectionHelpers.getField(was.get(connection), "componentNameForBindService"))) {
                        continue;
                    }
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
            // Started with startActivityForResult: the request code Robolectric keeps for the intent (none yet
            // while an app's thread is still starting it: not for a result then).
            Map<Intent.FilterComparison, Object> codes = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "intentRequestCodeMap");
            Object code = codes.get(new Intent.FilterComparison(intent));
            startActivity(intent, code != null && ReflectionHelpers.<Integer>getField(code, "requestCode") >= 0 ? top() : null);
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
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
                    result(c.get());
                    below.resume().postResume().topActivityResumed(true);
                } else {
                    result(c.get());
                }
                did = true;
            }
        }
        foreground();
        return did;
    }

    /** A finished activity's result (setResult, else RESULT_CANCELED) goes to the activity that asked for it. */
    private void result(Activity finished) {
        Activity asker = askers.remove(finished);
        if (asker != null && !asker.isFinishing()) {
            shadowOf(asker).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Activity asker) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            external.add(intent);
            if (asker != null) {
                askers.put(intent, asker);
            }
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
        // The screen below pauses first, even one that is finishing (activities() stops and destroys that one).
        if (below != null) {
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
        if (asker != null) {
            askers.put(c.get(), asker);
        }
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
