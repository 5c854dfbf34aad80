/*
 * Downloads one document image by id. It sends the id, decodes the Base64 string response and
 * writes the bytes to a private app file named p<id>.jpg.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.List;

import taxi.step.driver.tools.RequestParam;

/**
 * "Получаем документ"
 */
public class GetDocumentRequest extends Request {

    private int id;

    public GetDocumentRequest(Context context, int id) {
        super(context, "get_document");
        this.id = id;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("id", String.valueOf(id)));
        return true;
    }

    @Override
    protected void onSuccess(Object message) {
        try {
            // MODE_PRIVATE overwrites an existing file of the same name; for example, id 12 always
            // writes p12.jpg.
            FileOutputStream fos = context.openFileOutput("p"+id+".jpg", Context.MODE_PRIVATE);
            byte[] bytes = Base64.decode((String)message, Base64.DEFAULT);
            fos.write(bytes);
            fos.close();
            Log.i("API", "Image written, bytes: " + bytes.length);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
