/*
 * Option row made of a check box, a hidden rotating loading image and a "?" help button. Click and
 * long-click listeners set on the row are forwarded to the inner check box, whose subclass
 * disables itself and starts the loading animation once a listener handles the press; callers must
 * call actionFinished to enable it again. The help button shows the text given to setHelp in a
 * dialog.
 */
package taxi.step.driver.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import taxi.step.driver.R;

public class OptionWidget extends LinearLayout {

    private String help;
    private Button bnHelp;
    private ImageView imageView;
    // своя версия CheckBox, чтобы при нажатии и длительном нажатии запускать индикатор загрузки
    private RoboCheckBox checkBox = new RoboCheckBox(getContext());

    public OptionWidget(Context context) {
        super(context);
        addView(checkBox);
        // addView has already given the check box default LinearLayout params, so the cast holds;
        // weight 1 lets it take the width left over by the image and the button.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
        params.weight = 1;
        checkBox.setLayoutParams(params);
        imageView = new ImageView(getContext());
        imageView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.loading_circle);
        addView(imageView);
        params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(params);
        bnHelp = new Button(getContext());
        bnHelp.setMinWidth(0);
        bnHelp.setMinimumWidth(0);
        bnHelp.setMinHeight(0);
        bnHelp.setMinimumHeight(0);
        bnHelp.setText("?");
        bnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no help text set, the help button does nothing.
                if (help != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("ST Driver");
                    builder.setMessage(help);
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        addView(bnHelp);
    }

    public void setText(String text) {
        checkBox.setText(text);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setHelp(String help) {
        this.help = help;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        checkBox.setOnLongClickListener(l);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        checkBox.setOnClickListener(l);
    }


    private class RoboCheckBox extends CheckBox {

        public RoboCheckBox(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            // super.performClick toggles the check state and returns true only if a click listener
            // was called.
            boolean workedOut = super.performClick();
            if (workedOut) {
                actionStarted();
            } else {
                Toast.makeText(getContext(), "Используйте долгое нажатие", Toast.LENGTH_SHORT).show();
            }
            return workedOut;
        }

        @Override
        public boolean performLongClick() {
            // Calls CheckBox's own performClick, not the override, so a long press toggles the box
            // and runs any click listener without the hint toast or a second actionStarted.
            super.performClick();
            // The loading animation starts only if a long-click listener consumed the event.
            boolean workedOut = super.performLongClick();
            if (workedOut) {
                actionStarted();
            }
            return workedOut;
        }
    }

    /**
     * Disabling the box blocks further presses until actionFinished; the image turns once every
     * 500 ms around its own centre, without end.
     */
    private void actionStarted() {
        checkBox.setEnabled(false);
        imageView.setVisibility(VISIBLE);
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotate);
    }

    public void actionFinished() {
        checkBox.setEnabled(true);
        imageView.clearAnimation();
        imageView.setVisibility(GONE);
    }
}
