/*
 * Downloads a zipped set of conditions-and-rules files when the server reports a newer one, and
 * unpacks it into a cr folder under the app's files directory. setParams sends the stored
 * modification time as since. onSuccess returns early when updated is false. Otherwise it decodes
 * the Base64 file field and extracts each entry, then records mtime and an updated flag and
 * notifies listeners.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.RequestParam;

public class CRRequest extends Request {

	public CRRequest(Context context) {
		super(context, "cr");
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		long since = PreferenceManager.getDefaultSharedPreferences(context).getLong(Constants.CR_SINCE, 0L);
		// The default of 0 sends no since.
		if (since > 0) params.add(new RequestParam("since", String.valueOf(since)));

		return true;
	}

	@Override
	protected void onSuccess(Object message) {
		try {
			JSONObject jObj = (JSONObject)message;

			if (!jObj.getBoolean("updated")) {
				Log.i("API", "Conditions & rules: old version still");
				return;
			}
			Log.i("API", "Conditions & rules updated");

			byte[] zipData = Base64.decode(jObj.getString("file"), Base64.DEFAULT);

			File dest = new File(context.getFilesDir(), "cr");
			dest.mkdir();

			ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipData));

			try {
				ZipEntry entry;
				byte[] b = new byte[8192];
				int l;
				// Canonical paths resolve ".." segments, so an entry that ends up outside dest
				// fails the prefix test. Adding the separator keeps a sibling such as cr2 from
				// passing as inside cr.
				String destPath = dest.getCanonicalPath();

				while ((entry = zipStream.getNextEntry()) != null) {
					File file = new File(dest, entry.getName());
					String filePath = file.getCanonicalPath();
					if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
						// The exception reaches the outer catch, which ends extraction; files
						// already written stay on disk.
						throw new IOException("Entry is outside of the target directory: " + entry.getName());
					}
					// For a directory entry the entry itself is the folder to create; for a file
					// entry it is the file's parent.
					File parent = entry.isDirectory() ? file : file.getParentFile();

					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
					}
					if (entry.isDirectory()) continue;

					FileOutputStream out = new FileOutputStream(file);
					try {
						while ((l = zipStream.read(b)) != -1) {
							out.write(b, 0, l);
						}
					}
					finally {
						out.close();
					}

					// This runs after each extracted file, so preferences are written and
					// listeners notified once per file. An archive holding only directories never
					// records mtime. commit writes synchronously.
					PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putLong(Constants.CR_SINCE, jObj.getLong("mtime"))
						.putBoolean(Constants.CR_UPDATED, true)
						.commit()
					;

					EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
					eventManager.notifyCRUpdated();
				}
			}
			finally {
				zipStream.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
