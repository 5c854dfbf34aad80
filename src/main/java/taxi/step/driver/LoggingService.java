/*
 * Captures the device log into rolling files and hands old files on for upload. onCreate starts
 * WaitingThread, which runs logcat -v time and copies each line into a rolling writer, plus a
 * timer that every 30 seconds passes the oldest rolled-over file to LogcatRequest. The volatile
 * terminate flag and logcat process are shared between onDestroy and the reader thread: onDestroy
 * sets the flag and kills the process, which ends the read loop, and the thread starts a
 * replacement only while the flag is unset.
 */
package taxi.step.driver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.clapper.util.io.IOExceptionExt;
import org.clapper.util.io.RollingFileWriter;

import taxi.step.driver.api.LogcatRequest;
import taxi.step.driver.tools.Constants;

public class LoggingService extends Service {
    private Timer timer;
    private volatile Process logcat;
    private volatile boolean terminate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("API", "LoggingService.onCreate");
        new WaitingThread().start();
        timer = new Timer();
        timer.schedule(new CheckTask(), 30000, 30000);
    }

    /**
     * Files match when the name contains log_ and .txt, which rolled-over files gain through the
     * rename in getRollOverMessage, while the live logcat.txt does not. Sorting by modification
     * time ascending puts the oldest at index 0, so one file per tick goes to LogcatRequest.
     */
    private class CheckTask extends TimerTask {

        @Override
        public void run() {
            File[] files = getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains("log_") && filename.contains(".txt");
                }
            });
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    return Long.valueOf(first.lastModified()).compareTo(second.lastModified());
                }
            });
            if (files.length > 0) {
                new LogcatRequest(LoggingService.this, files[0]).execute();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("API", "LoggingService.onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("API","LoggingService.onDestroy");
        timer.cancel();
        terminate = true;

        // Reads the field once, so the null check and destroy act on the same process even if the
        // reader thread changes logcat between them.
        Process logcat = this.logcat;
        if (logcat != null) logcat.destroy();
    }

    class WaitingThread extends Thread {

        @Override
        public void run() {
            RollingFileWriter logger;
            String[] args = new String[] {
                    "logcat", "-v", "time" };


            try {
                // RollingFileWriter fills ${n} for each file; 65536 and 10 are its size limit and
                // backup count, and backups stay uncompressed.
                logger = new RollingFileWriter(
                        new File(getFilesDir(), "logcat").getAbsolutePath() + "${n}.txt", "UTF-8", 65536, 10,
                        RollingFileWriter.Compression.DONT_COMPRESS_BACKUPS, new RollingFileWriter.RolloverCallback() {
                    @Override
                    public String getRollOverMessage() {
                        // At each rollover, each file matching logcat. and .txt except the live
                        // logcat.txt is renamed by replacing cat with _ plus its modification time
                        // in sdfFile format, so logcat.1.txt becomes log_, the time, then .1.txt,
                        // which CheckTask then picks up.
                        Log.i("API", "LoggingService log rotate");
                        for (File file : getFilesDir().listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.contains("logcat.") && filename.contains(".txt");
                            }
                        })) {
                            if (!file.getAbsolutePath().endsWith("logcat.txt")) {
                                Log.i("API", "LoggingService rename: " + file.getAbsolutePath() + " to " + file.getAbsolutePath().replace("cat", "_" + Constants.sdfFile.format(new Date(file.lastModified()))));
                                file.renameTo(new File(file.getAbsolutePath().replace("cat", "_" + Constants.sdfFile.format(new Date(file.lastModified())))));
                            }
                        }
                        return null;
                    }
                });

                logcat = Runtime.getRuntime().exec(args);
                // onDestroy may have run before logcat was assigned; then it is ended here.
                if (terminate) logcat.destroy();
            } catch (IOException e) {
                // If logcat cannot be started, the thread ends and no replacement is started.
                logcat = null;
                return;
            } catch (IOExceptionExt e) {
                e.printStackTrace();
                logcat = null;
                return;
            }
            try
            {
                String str;
                BufferedReader br = new BufferedReader(new InputStreamReader(logcat.getInputStream()), 4096);
                // Reads until logcat's output closes, which happens when the process ends or is
                // destroyed; a read error also ends the loop and is ignored.
                while ((str = br.readLine()) != null)
                {
                    logger.println(str);
                }
            }
            catch (Exception e)
            {

            }
            logger.close();
            logcat.destroy();

            // A process that ended without onDestroy is replaced by a new thread, so capture goes
            // on; after onDestroy it is not.
            if (terminate) {
                Log.i("API", "LoggingService Завершили сами, не перестартуем");
            } else {
                Log.i("API", "LoggingService Завершился, стартуем заново");
                new WaitingThread().start();
            }
        }
    }
}
