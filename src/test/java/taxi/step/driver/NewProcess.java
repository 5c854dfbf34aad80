package taxi.step.driver;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.acra.ACRA;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowQueuedWork;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part as each test's app process starts: Robolectric calls it before it creates the
 * application (registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
 * <ul>
 * <li>The runtime's handler for uncaught exceptions: it logs the crash, as Android's does (ACRA, set up by the app,
 * reports first and then hands on to it).</li>
 * <li>A new process: Robolectric keeps the static fields of the app's libraries from the tests before, and ACRA.init
 * does nothing a second time, so ACRA's set-up is cleared.</li>
 * <li>The app's log (the file -Drobolectric.logging names, which stubs/logcat prints) is opened for appending, and
 * emptied once per JVM: Robolectric would start the file anew for each sandbox (tests with another configuration).</li>
 * <li>The process of the test before ends, and with it the threads its app started and left running (the app names
 * none of them: its request threads, the timers of its services) and the programs it ran (logcat). Else they go on
 * calling the stand-in server through the JVM-wide cookie store, so with the next test's session, and post to the
 * main looper (Robolectric empties it after this plugin). The shared-preferences writes they left queued end with
 * them: one that a stopped thread was making would keep the next app's first write waiting for ever.</li>
 * </ul>
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, e) -> Log.e("AndroidRuntime", "FATAL EXCEPTION: " + thread.getName(), e));
        for (String field : new String[]{"mApplication", "configProxy", "errorReporterSingleton", "mPrefListener"}) {
            ReflectionHelpers.setStaticField(ACRA.class, field, null);
        }
        endEarlierProcess();
        String log = System.getProperty("robolectric.logging");
        if (log != null && ShadowLog.stream == null && !log.equalsIgnoreCase("stdout") && !log.equalsIgnoreCase("stderr")) {
            try {
                if (System.getProperties().putIfAbsent("robolectric.logging.started", "true") == null) {
                    new FileOutputStream(log).close();
                }
                ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void endEarlierProcess() {
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        Thread main = Thread.currentThread();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != main && thread.getThreadGroup() == main.getThreadGroup()
                    && thread.getName().matches("(Thread|Timer)-\\d+")) {
                thread.setUncaughtExceptionHandler((t, e) -> { });
                thread.stop();
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ShadowQueuedWork.reset();
    }
}
