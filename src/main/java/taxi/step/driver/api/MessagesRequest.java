/*
 * Synchronises the driver's messages with the server in one exchange. setParams gathers the read
 * times not yet reported, all locally composed outgoing messages (stored with negative _id) and
 * the highest stored _id. It remembers which rows it sent in readIds and outgoingIds. onSuccess
 * uses those lists to mark the reads as reported and delete the local drafts, then inserts every
 * message in the response. If any of them is incoming it plays a sound, and it always fires the
 * message event. setParams must run before onSuccess on the same instance, because only setParams
 * fills the id lists.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.RequestParam;

public class MessagesRequest extends Request {
	
	/**
	 * Only ever set to true and never cleared, so it stays true for the life of this instance once
	 * an incoming message arrives.
	 */
	private boolean gotSome;
	/**
	 * Ids whose date_read went into read_notifications; onSuccess sets read_notified = 1 on
	 * exactly these rows.
	 */
	private ArrayList<Long> readIds = new ArrayList<Long>();
	/**
	 * Negative ids of drafts sent as driver_messages; onSuccess deletes exactly these rows.
	 */
	private ArrayList<Long> outgoingIds = new ArrayList<Long>();

	public MessagesRequest(Context context) {
		super(context, "messages");
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
		
		JSONArray array = new JSONArray();
		// Messages the driver has read (date_read set) whose read time has not yet been reported
		// (read_notified = 0).
		Cursor c = db.rawQuery("select _id, date_read from message where not date_read is null and read_notified = 0", null);
		if (c.moveToFirst()) {
			do {
				try {
					JSONObject object = new JSONObject();
					object.put("id", c.getLong(0));
					object.put("date_read", c.getString(1));
					array.put(object);
					// The id is recorded only after the object is built, so a row whose JSON
					// failed is neither sent nor later marked.
					readIds.add(c.getLong(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
		}
		c.close();
		params.add(new RequestParam("read_notifications", array.toString()));
		
		array = new JSONArray();
		// A negative _id marks a message composed on the device; descending order sends -1 first,
		// then -2, and so on.
		c = db.rawQuery("select _id, message, subject, date_create, id_parent from message where _id < 0 order by _id desc", null);
		if (c.moveToFirst()) {
			do {
				try {
					JSONObject object = new JSONObject();
					object.put("id", c.getLong(0));
					object.put("message", c.getString(1));
					object.put("subject", c.getString(2));
					object.put("date_create", c.getString(3));
					// A stored id_parent of 0 means "no parent" and is sent as JSON null.
					object.put("id_parent", c.getLong(4) == 0 ? JSONObject.NULL : c.getLong(4));
					array.put(object);
					outgoingIds.add(c.getLong(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
		}
		c.close();
		params.add(new RequestParam("driver_messages", array.toString()));
		
		int last_id = 0;
		// Drafts are negative, so for rows 57, 12 and -1 last_id is 57; on an empty table max is
		// NULL, which getInt reads as 0.
		c = db.rawQuery("select max(_id) from message", null);
		if (c.moveToFirst()) {
			last_id = c.getInt(0);
		}
		c.close();
		
		params.add(new RequestParam("last_id", String.valueOf(last_id)));
		
		return true;
	}

	@Override
	protected void onSuccess(Object message) {
		try {
			SQLiteDatabase db = STDriverApp.getApplication(context).getDatabase();
			for(long id: readIds) {
				db.execSQL("update message set read_notified = 1 where _id = " + id);
			}
			for(long id: outgoingIds) {
				db.execSQL("delete from message where _id = " + id);
			}
			// The response must be a JSONArray; anything else throws, is caught below, and leaves
			// the updates and deletes above already applied.
			JSONArray array = (JSONArray)message;
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Outgoing messages are stored as already read (date_read = date_create,
				// read_notified = 1) so they are never reported back; incoming ones get a null
				// date_read and read_notified 0; a null id_parent is stored as 0, matching the
				// check in setParams.
				db.execSQL("insert into message (_id, date_create, message, subject, outgoing, date_read, read_notified, id_parent) values (?, ?, ?, ?, ?, ?, ?, ?)", 
						new String[] { object.getString("id"), object.getString("date_create"), object.getString("message"), object.getString("subject"),
							object.getBoolean("outgoing") ? "1" : "0",
							object.getBoolean("outgoing") ? object.getString("date_create") : null, 
							object.getBoolean("outgoing") ? "1" : "0",
							object.isNull("id_parent") ? "0" : object.getString("id_parent") });
				// Only incoming messages trigger the sound.
				if (!object.getBoolean("outgoing")) {
					gotSome = true;
				}
				Log.i("API", "Сообщение " + object.getString("id") + " сохранено");
			}
			if (gotSome) {
				// воспроизводим сигнал о новом сообщении
				STDriverApp.playSound(context, R.raw.message);
			}
			EventManager eventManager = STDriverApp.getApplication(context).getEventManager();
			eventManager.notifyMessage();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public boolean gotSome() {
		return gotSome;
	}

}
