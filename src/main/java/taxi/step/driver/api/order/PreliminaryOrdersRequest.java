/*
 * Downloads the preliminary order list and splits it between two stores. Entries whose own flag is
 * true go into MyPreliminaryOrders and all others into PreliminaryOrders. Each entry becomes a new
 * Order built only from id, idts, tso and date_edit.
 */
package taxi.step.driver.api.order;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.Request;
import taxi.step.driver.data.MyPreliminaryOrders;
import taxi.step.driver.data.PreliminaryOrders;
import taxi.step.driver.entity.Order;

public class PreliminaryOrdersRequest extends Request {

	public PreliminaryOrdersRequest(Context context) {
		super(context, "preliminary_orders");
	}

	@Override
	protected void onSuccess(Object message) {

		// Both editors are opened before parsing, so entries can be added to either one inside the
		// loop.
		PreliminaryOrders.Editor preliminaryOrders = STDriverApp.getApplication(context).getPreliminaryOrders()
				.edit(context);
		
		MyPreliminaryOrders.Editor myPreliminaryOrders = STDriverApp.getApplication(context).getMyPreliminaryOrders()
				.edit(context);

		try {
			// A reply that is not a JSONArray throws ClassCastException, which is caught below.
			JSONArray ordersJSON = (JSONArray) message;

			for (int i = 0; i < ordersJSON.length(); i++) {
				JSONObject orderJSON = ordersJSON.getJSONObject(i);
				
				// own is required; if it is missing in any entry, the loop stops with an
				// exception.
				if (orderJSON.getBoolean("own")) {
		            myPreliminaryOrders.put(new Order(
		                    orderJSON.getInt("id"),
		                    orderJSON.getInt("idts"),
		                    orderJSON.getString("tso"),
		                    orderJSON.getString("date_edit")
		                    ));					
				} else {
		            preliminaryOrders.put(new Order(
		                    orderJSON.getInt("id"),
		                    orderJSON.getInt("idts"),
		                    orderJSON.getString("tso"),
		                    orderJSON.getString("date_edit")
		                    ));
				}
			}

			// Commits happen only after the whole loop succeeds; a failure in any entry skips both
			// commits.
			preliminaryOrders.commit();
			myPreliminaryOrders.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
