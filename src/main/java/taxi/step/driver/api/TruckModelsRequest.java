/*
 * Loads the model list for one truck brand and stores it on the instance and in the application
 * under that brand. While parsing, any model whose id matches the profile's car model id becomes
 * the profile's car model object. The loaded flag reports whether a non-empty list arrived.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarModel;
import taxi.step.driver.tools.RequestParam;

public class TruckModelsRequest extends NonBlockingRequest {
    protected List<CarModel> truckModels;
    private CarBrand truckBrand;
    private boolean loaded;

    /**
     * Protected, so it is created only from this package or a subclass.
     */
    protected TruckModelsRequest(Context context, CarBrand truckBrand) {
        super(context, "truck_models");
        this.truckBrand = truckBrand;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("id_truck_brand", String.valueOf(truckBrand.getId())));
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            // The list is built locally and published only after the whole array parses, so a
            // parse error leaves the previous truckModels field and application data unchanged.
            ArrayList<CarModel> truckModels = new ArrayList<>();
            JSONArray truckModelsArr = (JSONArray) message;
            for(int i = 0; i < truckModelsArr.length(); i++) {
                JSONObject truckModelObj = truckModelsArr.getJSONObject(i);
                CarModel truckModel = new CarModel(truckModelObj.getInt("id"), truckModelObj.getString("name"));
                if(truckModel.getId() == STDriverApp.getApplication(context).getProfile().getCarModelId())
                    STDriverApp.getApplication(context).getProfile().setCarModel(truckModel);
                truckModels.add(truckModel);
            }
            this.truckModels = truckModels;
            STDriverApp.getApplication(context).setTruckModels(truckBrand, truckModels);
            // An empty response is still stored, but loaded stays false.
            if(!truckModels.isEmpty())
                loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
