/*
 * Fetches the document list with the "documents" action and splits each response item by its
 * belongs_to_driver flag into driver documents and car documents. Driver items are deduplicated by
 * id, keeping the first one seen. Car items are all kept, each with its id_car. The driver list
 * goes to the application object and the car list to its profile; isLoaded then reports whether at
 * least one driver document arrived.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Document;

/**
 * Документы.
 */
public class DocumentsRequest extends NonBlockingRequest {

    private static final String LOG_TAG = "DocumentsRequest";

    /**
     * Set only after a response that yields at least one driver document, and never reset to false
     * afterwards.
     */
    private boolean loaded;

    public DocumentsRequest(Context context) {
        super(context, "documents");
    }

    @Override
    protected void onSuccess(Object message) {
        try {

            ArrayList<Document> cars_documents = new ArrayList<>();
            ArrayList<Document> driver_documents = new ArrayList<>();
            JSONArray messageArray = (JSONArray)message;
            Log.i(LOG_TAG, "onSuccess: message = " + messageArray);

            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject item = messageArray.getJSONObject(i);
                if(item.getBoolean("belongs_to_driver")) {

                    // A linear scan for an earlier driver document with the same id drops
                    // duplicates, so ids 3, 5, 3 leave a list holding 3 and 5.
                    boolean found = false;
                    int id = item.getInt("id");
                    for (Document d : driver_documents) {
                        if (d.getId() == id) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Car id is passed as 0 for driver documents. The fifth argument is true
                        // when date_load is present, and is_fine stays null when the server sends
                        // null.
                        Document d = new Document(
                                item.getInt("id"),
                                0,
                                item.getString("name"),
                                item.getInt("presentation"),
                                !item.isNull("date_load"),
                                item.isNull("is_fine") ? null : item.getBoolean("is_fine"),
                                item.getString("comment"),
                                item.getBoolean("required")

                        );
                        driver_documents.add(d);
                    }

                } else {
                    // Car documents read car_document_date_load and car_document_is_fine instead
                    // of the driver-level date_load and is_fine.
                    Document d = new Document(
                            item.getInt("id"),
                            item.getInt("id_car"),
                            item.getString("name"),
                            item.getInt("presentation"),
                            !item.isNull("car_document_date_load"),
                            item.isNull("car_document_is_fine") ? null : item.getBoolean("car_document_is_fine"),
                            item.getString("comment"),
                            item.getBoolean("required")
                    );
                    cars_documents.add(d);
                }
            }

            STDriverApp.getApplication(context).setDocuments(driver_documents);//Перезаписываем каждый раз при получении

            STDriverApp.getApplication(context).getProfile().setCarDocuments(cars_documents);

            // An empty driver list leaves loaded unchanged, although both lists have already been
            // stored.
            if (!driver_documents.isEmpty()) {
                loaded = true;
            }

        } catch (Exception e) {
            // A missing key, a wrong type or a non-array message ends parsing here before either
            // store runs, so the previously stored lists stay in place.
            Log.e(LOG_TAG, "onSuccess: exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
