/*
 * Pulls news changes newer than the last saved edit date and mirrors them into the news table.
 * setParams sends the saved "since" value when there is one. onSuccess replaces or removes each
 * returned item, saves the last item's date_edit as the next "since", and fires the news event.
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

public class NewsRequest extends Request {
	
	public NewsRequest(Context context) {
		super(context, "news");
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		String since = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.NEWS_SINCE, null);
		// With no saved value the parameter is simply left out.
		if (since != null) {
			params.add(new RequestParam("since", since));
		}
		return true;
	}

	@Override
	protected void onSuccess(Object message) {
		try {
			SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
			String since = null;
			JSONArray array = (JSONArray)message;
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Deleting first makes the following insert act as a replace, and leaves an item
				// flagged deleted simply removed.
				db.execSQL("delete from news where _id = ?", new String[] {object.getString("id_news")});
				if (!object.getBoolean("deleted")) {
					db.execSQL("insert into news (_id, title, content, date_edit) values (?, ?, ?, ?)", 
							new String[] { object.getString("id_news"), object.getString("title"), object.getString("content"), object.getString("date_edit") });
				}
				// The last element's date_edit wins, so the saved value is the newest one only if
				// the array is ordered by date_edit.
				since = object.getString("date_edit");
			}
			// An empty array leaves the saved value unchanged.
			if (since != null) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.NEWS_SINCE, since).commit();
			}
			STDriverApp.getApplication(context).getEventManager().notifyNews();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
