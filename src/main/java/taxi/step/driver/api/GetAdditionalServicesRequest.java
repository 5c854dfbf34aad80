/*
 * Loads additional services and splits them by belongs_to_driver into a driver list and a car
 * list, then stores both on the application. loaded becomes true only when at least one driver
 * service arrived.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.AdditionalService;

public class GetAdditionalServicesRequest extends NonBlockingRequest {

    private boolean loaded;

    public GetAdditionalServicesRequest(Context context) {
        super(context, "get_additional_services");
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            ArrayList<AdditionalService> driverServices = new ArrayList<>();
            ArrayList<AdditionalService> carServices = new ArrayList<>();
            JSONArray messageArray = (JSONArray) message;
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject item = messageArray.getJSONObject(i);
                boolean belongsToDriver = item.getBoolean("belongs_to_driver");
                if (belongsToDriver) {
                    AdditionalService s = new AdditionalService(
                            item.getInt("id"),
                            item.getString("name"),
                            item.getBoolean("enabled"),
                            belongsToDriver
                    );
                    driverServices.add(s);
                } else {
                    // Car services are built with enabled false and the server's enabled field is
                    // not read for them. Per-car enabled state is built in LoginRequest from each
                    // car's additional_services.
                    AdditionalService s = new AdditionalService(
                            item.getInt("id"),
                            item.getString("name"),
                            false,
                            belongsToDriver
                    );
                    carServices.add(s);
                }
            }
            // Both lists are replaced together, so a response holding only driver services leaves
            // the car list empty.
            STDriverApp.getApplication(context).setDriverAdditionalServices(driverServices);
            STDriverApp.getApplication(context).setCarAdditionalServices(carServices);
            if (!driverServices.isEmpty()) {
                loaded = true;
            }
        } catch (Exception e) {
            // One malformed item aborts parsing before either list is stored.
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
