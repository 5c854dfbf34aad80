/*
 * Lists driver documents. Each row shows the document name with its check result, a photo button,
 * a view button that appears only once the document is loaded, and a spinning indicator while a
 * file still waits for upload. All actions go to three abstract hooks, so a subclass decides what
 * photographing, viewing and tapping the pending indicator do.
 */
package taxi.step.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.entity.Document;

public abstract class DocumentAdapter extends ArrayAdapter<Document> {
    public DocumentAdapter(Context context, List<Document> documents) {
        super(context, R.layout.item_document, documents);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Document doc = getItem(position);
        // The result has three states: null shows only the name, true adds a green "checked" mark,
        // and false adds a red "rejected" mark followed by the document's comment.
        Boolean isFine = doc.isFine();
        LinearLayout view = (LinearLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_document, parent, false);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        // fromHtml is needed for the font colors. The name and the comment are inserted as they
        // are, so any markup inside them is interpreted too.
        tvName.setText(Html.fromHtml(doc.getName() + (isFine == null ? "" : (isFine ? "<font color=\"green\">✓ проверено</font>" : "<font color=\"red\">✗ отклонено: " + doc.getComment() + "</font>"))));
        View bnPhoto = view.findViewById(R.id.bnPhoto);
        bnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePhoto(doc);
            }
        });
        ImageButton bnView = (ImageButton) view.findViewById(R.id.bnView);
        // INVISIBLE rather than GONE keeps the button's space, so the rows line up whether or not
        // a document is loaded.
        bnView.setVisibility(doc.isLoaded() ? View.VISIBLE : View.INVISIBLE);
        bnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewDocument(doc);
            }
        });
        ImageView ivYetToLoad = (ImageView) view.findViewById(R.id.ivYetToLoad);
        // Checked on every bind, so the indicator appears or disappears each time the list is
        // redrawn.
        if (doc.fileToBeUploaded(getContext())) {
            ivYetToLoad.setVisibility(View.VISIBLE);
            ivYetToLoad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yetToLoad(doc);
                }
            });
            // The animation turns the image once around its own centre every 500 ms, at constant
            // speed and without end, for as long as the row is shown.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            ivYetToLoad.startAnimation(rotateAnimation);
        } else {
            ivYetToLoad.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    protected abstract void makePhoto(Document doc);
    protected abstract void viewDocument(Document doc);
    protected abstract void yetToLoad(Document doc);
}
