/*
 * Uploads a driver report file in pieces of Constants.PART_SIZE bytes, using the same
 * partIndex-driven scheme as the document upload. Every piece carries the fixed document id 1,
 * report type 1 and one upload time. onSuccess advances to the next piece. After the last piece it
 * deletes the file, fires the report-loaded event and sets done.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.FilePartInputStream;
import taxi.step.driver.tools.RequestParam;

public class PutReportRequest extends Request {
	
	private static final String LOG_TAG = "PutReportRequest";

	private File file;
	private int partIndex;
	volatile private boolean done;
	private boolean failed;
	private String time;
	
	public PutReportRequest(Context context, File file) {
		super(context, "put_report");
		this.file = file;
		// Milliseconds since the epoch, taken once, so every part of this upload sends the same
		// upload_time.
		time = String.valueOf(new Date().getTime()); 
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		Log.i(LOG_TAG, "PutReportRequest.setParams: partIndex = " + partIndex);
		params.add(new RequestParam("id_document", String.valueOf(1)));
		params.add(new RequestParam("id_driver_report_type", String.valueOf(1)));
		// partIndex 0 goes out as part_index 1.
		params.add(new RequestParam("part_index", String.valueOf(partIndex + 1)));
		params.add(new RequestParam("upload_time", time));
		return true;
	}

	@Override
	protected InputStream setInputStream() throws IOException {
		Log.i(LOG_TAG, "setInputStream");
    	// The long cast keeps the offset from overflowing int for large part numbers.
    	return new FilePartInputStream(file, (long)partIndex * Constants.PART_SIZE, Constants.PART_SIZE);
	}

	@Override
	protected void onSuccess(Object message) {
		// Upload completes when partIndex × PART_SIZE reaches the file length; e.g. a 2.5-part
		// file finishes on the third success.
		partIndex++;
		// после отдачи файлов - удаляем
		if (partIndex * Constants.PART_SIZE >= file.length()) {
			file.delete();
			STDriverApp.getApplication(context).getEventManager().notifyReportLoaded();
			done = true;
		}
	}
	
	
	@Override
	protected void onFail(Object message) {
		// Logs the server's reply before flagging failure; onFault sets the same flag without a
		// reply to log.
		Log.i(LOG_TAG, "PutReportRequest.onFail: message = " + message);
		failed = true;
	}

	@Override
	protected void onFault() {
		failed = true;
	}

	public boolean done() {
		return done;
	}

	public boolean failed() {
		return failed;
	}

}
