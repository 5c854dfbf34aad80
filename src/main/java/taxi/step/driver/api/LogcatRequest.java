/*
 * Uploads the given log file with the "logcat" action, handing it over through setFile, and
 * deletes the file after a successful response.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.io.File;

/**
 * "Запросик для логов"
 */
public class LogcatRequest extends NonBlockingRequest {

    private File file;

    public LogcatRequest(Context context, File file) {
        super(context, "logcat");
        this.file = file;
    }

    @Override
    protected File setFile() {
        return file;
    }

    @Override
    public void  onSuccess(Object response) {
        // Only the success path here deletes the file, and the result of delete is not checked.
        file.delete();
    }

}
