/*
 * Syncs the action table with the server in steps. setParams sends the stored since value when one
 * exists. onSuccess applies each returned record by deleting the row with its id and reinserting
 * it unless the record is flagged deleted. It then saves the last record's date_edit as the next
 * since and notifies listeners.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.RequestParam;

public class ActionsRequest extends Request {

	public ActionsRequest(Context context) {
		super(context, "actions");
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		String since = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.ACTIONS_SINCE, null);
		// With no stored value, as on the first sync, the request carries no since parameter.
		if (since != null) params.add(new RequestParam("since", since));

		return true;
	}

	@Override
	protected void onSuccess(Object message) {
		try {
			SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
			String lastDate = null;

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				// Deleting before inserting makes each record replace its old row, and also
				// removes rows the server marks as deleted.
				db.execSQL("delete from action where _id = ?", new String[] {jObj.getString("id")});

				if (!jObj.getBoolean("deleted")) {
					db.execSQL(
						"insert into action (_id, title, content, date_edit, tag) values (?, ?, ?, ?, ?)",
						new String[] {
							jObj.getString("id"),
							jObj.getString("title"),
							jObj.getString("content"),
							jObj.getString("date_edit"),
							jObj.getString("tag")
						}
					);
				}

				// The date of the last array element is kept, whatever order the server uses;
				// deleted records advance it too.
				lastDate = jObj.getString("date_edit");
			}

			// An empty array leaves the stored since unchanged. A record that fails to parse jumps
			// to the catch, so neither since nor the notification is saved or sent, though earlier
			// rows stay written.
			if (lastDate != null) PreferenceManager.getDefaultSharedPreferences(context).edit().
				putString(Constants.ACTIONS_SINCE, lastDate).apply();

			STDriverApp.getApplication(context).getEventManager().notifyActions();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
