/*
 * Builds the set_profile form from a Profile plus the app's driver services: the driver name,
 * extra phones, enabled service ids and one JSON object per car, each list sent as a JSON array
 * string. As a NonBlockingRequest, a successful reply does not lift the blocked state in
 * Request.execute.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Car;
import taxi.step.driver.tools.RequestParam;

public class SetProfileRequest extends NonBlockingRequest {

    private Profile profile;

    /**
     * Protected, so only code in this package or a subclass can create it.
     */
    protected SetProfileRequest(Context context, Profile profile) {
        super(context, "set_profile");
        this.profile = profile;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        // The name is added outside any try, so it is always sent; each of the three lists below
        // has its own try, so a failure while building one drops only that field and the request
        // still goes out, because the method always returns true.
        params.add(new RequestParam("name", profile.getName()));
        try {
            JSONArray additionalPhone = new JSONArray();
            List<String> addPhones = profile.getAddPhones();
            for (String s : addPhones) {
                // Each extra phone gets a leading "7"; for example "123" is sent as "7123".
                additionalPhone.put("7"+s);
            }
            params.add(new RequestParam("add_phones", additionalPhone.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray driverAdditionalServices = new JSONArray();
            List<AdditionalService> services = STDriverApp.getApplication(context).getDriverAdditionalServices();
            for (AdditionalService service : services) {
                // Only enabled services are listed, by id; disabled ones are left out rather than
                // sent as false.
                if (service.enabled()) driverAdditionalServices.put(service.getId());
            }
            params.add(new RequestParam("additional_services", driverAdditionalServices.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray cars = new JSONArray();
            ArrayList<Car> carList = profile.getCars();
            for (Car car : carList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_car", car.getCarId());
                // A deleted car is sent as only its id and deleted:true; other cars carry full
                // details, a fixed comment string and the ids of their enabled services.
                if (car.isDeleted()) {
                    jsonObject.put("deleted", true);
                } else {
                    jsonObject.put("id_car_brand", car.getCarBrandId());
                    jsonObject.put("id_car_model", car.getCarModelId());
                    jsonObject.put("id_car_body_type", car.getCarBodyTypeId());
                    jsonObject.put("car_year", car.getCarYear());
                    jsonObject.put("car_seats", car.getCarSeats());
                    jsonObject.put("id_car_color", car.getCarColorId());
                    jsonObject.put("registration_plate", car.getRegistrationPlate());
                    jsonObject.put("licence", car.getLicence());
                    jsonObject.put("id_car_transport_service", car.getCarTransportServiceTypeId());
                    jsonObject.put("comment", "Личный авто водителя такси");
                    JSONArray carAdditionalServices = new JSONArray();
                    List<AdditionalService> carServices = car.getAdditionalServices();
                    for (AdditionalService service : carServices) {
                        if (service.enabled()) carAdditionalServices.put(service.getId());
                    }
                    jsonObject.put("car_additional_services", carAdditionalServices);
                }
                cars.put(jsonObject);
            }
            params.add(new RequestParam("cars", cars.toString()));

        } catch (Exception e) {
            Log.e(LOG_TAG, "SetProfileRequest setParams: exception = "+e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reply content is ignored; the reply still updates app state through Request's status
     * handling.
     */
    @Override
    protected void onSuccess(Object message) {
        // do nothing
    }
}
