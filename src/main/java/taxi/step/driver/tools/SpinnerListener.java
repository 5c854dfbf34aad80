package taxi.step.driver.tools;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

// Базовый Listener для спинеров: отличает выбор пользователем от программного
public abstract class SpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

	// Изменение спинера выбрано пользователем
	protected boolean byUser;

	public SpinnerListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		byUser = true;
		// false, чтобы спинер открыл выпадающий список
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
