/*
 * Logs in with the login and password, sending the device ANDROID_ID, the app version and device
 * properties with them. The JSON object response is turned into a Profile holding the name, a car
 * list built from "cars", top-level car fields and extra phones. The profile, the update info and
 * the referral link are then stored on the application, and an update-available event fires when
 * the application reports an update. The class is abstract, so it is used through a subclass.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Car;
import taxi.step.driver.tools.RequestParam;
import taxi.step.driver.tools.Tools;

/**
 * "Запрос на вход"
 */
@SuppressWarnings("WeakerAccess")
public abstract class LoginRequest extends NonBlockingRequest {

    private static final String LOG_TAG = "STDriver-LoginRequest";

    private String login;
    private String password;

    protected LoginRequest(Context context, String login, String password) {
        super(context, "login");
        this.login = login;
        this.password = password;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("login", login));
        params.add(new RequestParam("password", password));
        params.add(new RequestParam("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.add(new RequestParam("app_version", String.valueOf(Tools.getAppVersion(context))));

        // Device properties are sent as one JSON string; if building it throws a JSONException,
        // only this parameter is left out and the login still proceeds.
        JSONObject deviceProperties = new JSONObject();
        try {
            deviceProperties.put("android_sdk", Build.VERSION.SDK_INT);
            deviceProperties.put("brand", Build.BRAND);
            deviceProperties.put("model", Build.MODEL);
            params.add(new RequestParam("device_properties", deviceProperties.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        // Logged-in state is set before the message type is checked, so a response that is not a
        // JSONObject still counts as logged in.
        STDriverApp.getApplication(context).setLoggedIn(true);
        Log.i(LOG_TAG, "Logged in");

        if (message instanceof JSONObject) {
            // This can only raise the incomplete flag; a false or missing value leaves its earlier
            // state untouched.
            Object o = ((JSONObject)message).opt("incomplete");

            if (o instanceof Boolean) {
                if ((Boolean)o) {
                    STDriverApp.getApplication(context).setProfileIncomplete(true);
                }
            }

            Profile profile = new Profile();

            o = ((JSONObject)message).opt("name");
            if (o instanceof String) {
                profile.setName((String)o);
            }

            JSONArray carsJSON = ((JSONObject)message).optJSONArray("cars");
            List<Car> cars = new ArrayList<>();

            // These variables are reused across loop iterations, and each one is assigned for the
            // current car before use.
            int carId, carBrandId, carModelId, carBobyTypeId, carSeats, carYear, carTransportServiceTypeId, carColorId;
            int serviceId;
            JSONArray additionalServicesJSON;
            JSONObject carJSON, carAdditionalServicesJSON;
            String registrationPlate;
            String licence;
            String additionalServicesStr, carAdditionalServicesStr;
            String carColorKey = "id_car_color", registrationPlateKey = "registration_plate";
            if(carsJSON != null) {
                Log.i(LOG_TAG, "Received " + carsJSON.length() + " cars");
                for (int i = 0; i < carsJSON.length(); i++) {
                    try {
                        carJSON = carsJSON.getJSONObject(i);
                        Log.i(LOG_TAG, "Processing car #" + i + "; car data = " + carJSON.toString(2));
                        carId = carJSON.optInt("id_car");
                        // Entries whose id_car is missing or zero are skipped.
                        if(carId != 0) {
                            carBrandId = carJSON.optInt("id_car_brand");
                            carModelId = carJSON.optInt("id_car_model");
                            carBobyTypeId = carJSON.optInt("id_car_body_type");
                            carColorId = carJSON.optInt(carColorKey);
                            carSeats = carJSON.optInt("car_seats");
                            carYear = carJSON.optInt("car_year");
                            carTransportServiceTypeId = carJSON.optInt("id_transport_service_type");
                            registrationPlate = carJSON.optString(registrationPlateKey);
                            licence = carJSON.optString("licence");

                            // additional_services arrives as a JSON-encoded string and is parsed
                            // again here. When the key is missing, optString gives "" and new
                            // JSONArray("") throws, so the catch below drops this car.
                            additionalServicesStr = carJSON.optString("additional_services");
                            additionalServicesJSON = new JSONArray(additionalServicesStr);

                            carAdditionalServicesStr = carJSON.optString("car_additional_services");
                            // car_additional_services is an object that maps each service id, as a
                            // string key, to that service's name.
                            carAdditionalServicesJSON = new JSONObject(carAdditionalServicesStr);

                            List<AdditionalService> additionalServices = new ArrayList<>();

                            Iterator<String> it = carAdditionalServicesJSON.keys();

                            // A service is enabled when its key also appears in
                            // additional_services; for example, keys "2" and "7" with
                            // additional_services [7] give 2 disabled and 7 enabled.
                            while(it.hasNext()) {
                                String serviceIdStr = it.next();
                                serviceId = Integer.valueOf(serviceIdStr);
                                boolean enabled = false;
                                for(int j = 0; j < additionalServicesJSON.length(); j++) {
                                    if(serviceId == additionalServicesJSON.getInt(j)) {
                                        enabled = true;
                                        break;
                                    }
                                }
                                AdditionalService additionalService = new AdditionalService(
                                        serviceId,
                                        carAdditionalServicesJSON.getString(serviceIdStr),
                                        enabled, false);

                                additionalServices.add(additionalService);
                            }

                            Log.i(LOG_TAG, "adding car with id = " + carId + "; additional services num = " + additionalServices.size());
                            Car car = new Car(carId, carBrandId, carModelId, carBobyTypeId, carColorId, carTransportServiceTypeId, carYear, carSeats,
                                    registrationPlate, licence, additionalServices);

                            cars.add(car);
                        }

                    } catch (JSONException e) {
                        // A JSONException skips only the current car, and the loop goes on with
                        // the next one.
                        Log.e(LOG_TAG, "Exception while parsing message = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            else {
                Log.i(LOG_TAG, "Received no cars");
            }

            profile.setCars(cars);
            Log.i(LOG_TAG, "Added " + cars.size() + " cars");

            // Brand and model ids are set only when they are positive, keeping the profile's
            // defaults otherwise. Body type, year, seats and colour are always set and become 0
            // when absent.
            carBrandId = ((JSONObject)message).optInt("id_car_brand");
            if (carBrandId > 0) {
                profile.setCarBrandId(carBrandId);
            }

            carModelId = ((JSONObject)message).optInt("id_car_model");
            if (carModelId > 0) {
                profile.setCarModelId(carModelId);
            }

            profile.setCarBodyTypeId(((JSONObject)message).optInt("id_car_body_type"));

            profile.setCarYear(((JSONObject)message).optInt("car_year"));

            profile.setCarSeats(((JSONObject)message).optInt("car_seats"));

            profile.setCarColorId(((JSONObject)message).optInt(carColorKey));

            // A JSON null comes back as JSONObject.NULL rather than a String, so a null plate or
            // licence is not set.
            o = ((JSONObject)message).opt(registrationPlateKey);
            if (o instanceof String) {
                profile.setRegistrationPlate((String)o);
            }

            o = ((JSONObject)message).opt("licence");
            if (o instanceof String) {
                profile.setLicence((String)o);
            }

            o = ((JSONObject)message).opt("add_phones");
            if (o instanceof JSONArray) {
                profile.setAddPhones((JSONArray)o);
            }

            // The new profile replaces the previous one before the update info is stored.
            STDriverApp.getApplication(context).setProfile(profile);
            // Missing fields give version 0 and url "". updateBefore becomes null when it is
            // absent or null.
            STDriverApp.getApplication(context).setUpdateInfo(
                            ((JSONObject)message).optInt("version"),
                            ((JSONObject)message).optString("url"),
                            ((JSONObject)message).isNull("updateBefore") ? null : ((JSONObject)message).optString("updateBefore")
            );

            // Checked after setUpdateInfo, so the check sees the version from this response.
            if (STDriverApp.getApplication(context).updateAvailable()) {
                STDriverApp.getApplication(context).getEventManager().notifyUpdateAvailable();
            }

            // The referral link is stored as null when the key is missing or null.
            STDriverApp.getApplication(context).setReferralLink(
                    !((JSONObject)message).isNull("referralLink") ? ((JSONObject) message).optString("referralLink") : null);

        }
    }
}
