/*
 * Password request that uses the get_password_by_call action. It is abstract, so it is used
 * through a subclass.
 */
package taxi.step.driver.api;

import android.content.Context;

/**
 * "Получение пароля по звонку"
 */
public abstract class GetPasswordByCallRequest extends GetPasswordRequest {

    protected GetPasswordByCallRequest(Context context, String phone) {
        super(context, "get_password_by_call", phone);
    }

}
