/*
 * Uploads a document file in pieces of Constants.PART_SIZE bytes, one piece per request. setParams
 * and setInputStream both read partIndex, using it for the 1-based part_index and for the byte
 * offset. onSuccess advances partIndex, so the next send of this instance carries the following
 * piece. Once the offset reaches the file length, onSuccess deletes the file, fires the
 * file-loaded event and sets done.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.FilePartInputStream;
import taxi.step.driver.tools.RequestParam;

public class PutDocumentRequest extends Request {
	
	private static final String LOG_TAG = "PutDocumentRequest";

	private int id;
	private int idCar;
	private File file;
	private int partIndex;
	/**
	 * done is volatile so another thread polling done() sees the update; failed is a plain field.
	 */
	volatile private boolean done;
	private boolean failed;
	
	public PutDocumentRequest(Context context, int id, File file, int idCar) {
		super(context, "put_document");
		this.id = id;
		this.file = file;
		this.idCar = idCar;
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		Log.i(LOG_TAG, "PutDocumentRequest.setParams: id_document = " + id);
		params.add(new RequestParam("id_document", String.valueOf(id)));
		// On the wire parts count from 1: partIndex 0 is sent as part_index 1.
		params.add(new RequestParam("part_index", String.valueOf(partIndex + 1)));
		// -1 means no car, and id_car is then omitted.
		if (idCar != -1) {
			params.add(new RequestParam("id_car", String.valueOf(idCar)));
		}
		return true;
	}

	@Override
	protected InputStream setInputStream() throws IOException {
		Log.i(LOG_TAG, "setInputStream");
    	// The offset is widened to long before multiplying; partIndex 3 reads from 3 × PART_SIZE
    	// for at most PART_SIZE bytes.
    	return new FilePartInputStream(file, (long)partIndex * Constants.PART_SIZE, Constants.PART_SIZE);
	}

	@Override
	protected void onSuccess(Object message) {
		// For a file 2.5 parts long the third success gives 3 × PART_SIZE ≥ length, so the file is
		// removed; an empty file finishes after one part.
		partIndex++;
		// после отдачи файлов - удаляем
		if (partIndex * Constants.PART_SIZE >= file.length()) {
			file.delete();
			STDriverApp.getApplication(context).getEventManager().notifyFileLoaded();
			done = true;
		}
	}
	
	
	@Override
	protected void onFail(Object message) {
		// Both failure callbacks set this one flag, which is never cleared; partIndex stays on the
		// part that failed.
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
