/*
 * Parses the transport service reply, a JSON array of {id, name} objects, sorts it by ascending
 * id, stores it in the app and sets loaded when it is not empty; any parse error is caught and
 * leaves the stored list as it was.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.TransportService;

/**
 * Loads the transport service types. The list is sorted by id, because the spinner position is
 * the type id minus 1.
 */
public class TransportServicesRequest extends NonBlockingRequest {

	private boolean loaded;

	public TransportServicesRequest(Context context) {
		super(context, "transport_services");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			List<TransportService> transportServices = new ArrayList<>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				transportServices.add(new TransportService(
						jObj.getInt("id"),
						jObj.getString("name")));
			}

			// For example ids 3, 1, 2 become 1, 2, 3, so position 0 holds type 1; comparing
			// instead of subtracting keeps large ids from overflowing.
			Collections.sort(transportServices, new Comparator<TransportService>() {
				@Override
				public int compare(TransportService ts1, TransportService ts2) {
					return ts1.getId() < ts2.getId() ? -1 : (ts1.getId() == ts2.getId() ? 0 : 1);
				}
			});

			STDriverApp.getApplication(context).setTransportServices(transportServices);

			if (!transportServices.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
