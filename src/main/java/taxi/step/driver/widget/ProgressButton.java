/*
 * LinearLayout that acts as a button with a centred label and a loading image that spins while an
 * action runs. Construction reads android:text and the textSize attribute, then init builds the
 * label and the hidden image. actionStarted disables the button and starts the spin;
 * actionFinished enables it and hides the image again, so each start needs a matching finish.
 */
package taxi.step.driver.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import taxi.step.driver.R;

public class ProgressButton extends LinearLayout {

    private static final String LOG_TAG = "STDriver-MainActivity";

    private TextView textView;
    private ImageView imageView;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.progressButtonStyle);
        // The order in this array is what the indices in getText(0) and getDimensionPixelSize(1,
        // 0) below refer to.
        int[] set = {android.R.attr.text, R.attr.textSize};
        TypedArray a = context.obtainStyledAttributes(attrs, set);
        Log.i("API", "textSize: " + a.getText(1));
        //noinspection ResourceType
        init(a.getText(0), a.getDimensionPixelSize(1, 0));
        // The TypedArray has to be recycled once its values are read.
        a.recycle();
    }

    public ProgressButton(Context context) {
        super(context, null, R.attr.progressButtonStyle);
        init(null, 0);
    }

    private void init(CharSequence text, int textSize) {
        setBackgroundResource(R.drawable.background_button);
        Resources r = getContext().getResources();
        // 8 dp converted to pixels for the current screen density, for example 16 px at density
        // 2.0.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        // Width 0 with weight 1 makes such buttons share a horizontal parent row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);

        textView = new TextView(getContext());
        if (text != null) {
            textView.setText(text);
        }
        if (textSize > 0) {
            // getDimensionPixelSize already returned pixels, hence COMPLEX_UNIT_PX.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        addView(textView);
        params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.weight = 1;
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);

        imageView = new ImageView(getContext());
        imageView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.loading_circle);
        // A zero or negative size from the constructor falls back to 20 sp.
        if (textSize <= 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        addView(imageView);
    }

    public void setTextSize(int unit, float value) {
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void actionFinished() {
        setEnabled(true);
        imageView.clearAnimation();
        imageView.setVisibility(GONE);
    }

    /**
     * The image makes one full turn every 500 ms until actionFinished clears the animation.
     */
    public void actionStarted() {
        setEnabled(false);
        imageView.setVisibility(VISIBLE);
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotate);
    }
}
