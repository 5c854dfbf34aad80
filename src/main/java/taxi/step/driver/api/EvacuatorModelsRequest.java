/*
 * Fetches the models of one evacuator brand, sending that brand's id as id_evacuator_brand. Each
 * item becomes a CarModel, and a model whose id equals the profile's car model id is also set as
 * the profile's car model. The finished list is kept in evacuatorModels and stored on the
 * application under the brand.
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

public class EvacuatorModelsRequest extends NonBlockingRequest {

    /**
     * Stays null until a response parses completely; it is then replaced as a whole.
     */
    protected List<CarModel> evacuatorModels;

    private CarBrand evacuatorBrand;

    private boolean loaded;

    protected EvacuatorModelsRequest(Context context, CarBrand brand) {
        super(context, "evacuator_models");
        evacuatorBrand = brand;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("id_evacuator_brand", String.valueOf(evacuatorBrand.getId())));
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            ArrayList<CarModel> evacuatorModels = new ArrayList<>();
            JSONArray modelsArray = (JSONArray)message;
            CarModel model;
            JSONObject modelJSON;
            for (int i = 0; i < modelsArray.length(); i++) {
                modelJSON = modelsArray.getJSONObject(i);
                model = new CarModel(modelJSON.getInt("id"), modelJSON.getString("name"));

                // Requires a profile on the application. Because the check runs per item, a
                // repeated matching id sets the profile model again, and the last one wins.
                if(model.getId() == STDriverApp.getApplication(context).getProfile().getCarModelId()) {
                    STDriverApp.getApplication(context).getProfile().setCarModel(model);
                }

                evacuatorModels.add(model);
            }

            this.evacuatorModels = evacuatorModels;

            STDriverApp.getApplication(context).setEvacuatorModels(evacuatorBrand, evacuatorModels);
            // An empty model list is still stored, but it does not mark the request as loaded.
            if(!evacuatorModels.isEmpty()) {
                loaded = true;
            }

        } catch (Exception e) {
            // A failure partway discards the partly built list, so neither the field nor the
            // application is updated.
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
