/*
 * Parses the order state reply, a JSON array of {id, name} objects, into an id-to-name map, stores
 * it in the app and sets loaded when the map is not empty.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;

/**
 * Loads the order state names shown in the order details.
 */
public class OrderStatesRequest extends NonBlockingRequest {

	private boolean loaded;

	public OrderStatesRequest(Context context) {
		super(context, "order_states");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			Map<Integer, String> orderStates = new HashMap<>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				// A repeated id keeps the name that comes last in the array.
				orderStates.put(jObj.getInt("id"), jObj.getString("name"));
			}

			STDriverApp.getApplication(context).setOrderStates(orderStates);

			if (!orderStates.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
