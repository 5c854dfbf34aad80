/*
 * Fetches car body types without blocking and stores the list on the application and the profile.
 * It also links the profile to the entry whose id matches its stored body type id. isLoaded turns
 * true once a response with at least one entry has been parsed. An empty list or a parse error
 * leaves it unchanged.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBodyType;

public class CarBodyTypesRequest extends NonBlockingRequest {

	private boolean loaded;

	public CarBodyTypesRequest(Context context) {
		super(context, "car_body_types");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			List<CarBodyType> carBodyTypes = new ArrayList<>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				CarBodyType carBodyType = new CarBodyType(
						jObj.getInt("id"),
						jObj.getString("name"));

				// A matching id replaces the profile's body type with the freshly loaded object;
				// with no match it is left as it was.
				if (carBodyType.getId() == STDriverApp.getApplication(context).getProfile().getCarBodyTypeId()) {
					STDriverApp.getApplication(context).getProfile().setCarBodyType(carBodyType);
				}

				carBodyTypes.add(carBodyType);
			}

			STDriverApp.getApplication(context).setCarBodyTypes(carBodyTypes);

			STDriverApp.getApplication(context).getProfile().setCarBodyTypes(carBodyTypes);

			if (!carBodyTypes.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
