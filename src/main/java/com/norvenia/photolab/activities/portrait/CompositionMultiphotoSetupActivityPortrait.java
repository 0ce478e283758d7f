/*
 * Builds its whole screen in code: a scrolling list with one row per photo that can be marked,
 * each a 96 dp centre-cropped thumbnail beside a check box, then a Done button. The check boxes
 * are kept in checks in the order their rows are made. Done writes each box's state into the Fixed
 * it returns, using that same index. An intent with no result finishes the activity at once.
 */
package com.norvenia.photolab.activities.portrait;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

/**
 * Before a result made from several photos is posted, the author marks which of the photos stay
 * fixed in the post (others who use it keep them and replace the rest). The photos are the
 * non-result contents not already fixed, in step order, the same order CompositionAPI.Content.from
 * counts them; the choice returns as a Fixed under Fixed.EXTRA with RESULT_OK.
 */
public class CompositionMultiphotoSetupActivityPortrait extends ToolbarActivity {

    private final ArrayList<CheckBox> checks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessingResultEvent result = getIntent().getParcelableExtra(ProcessingResultEvent.EXTRA);
        if (result == null) {
            finish();
            return;
        }
        applyContentBackground();

        int size = UtilsCommon.dpToPx(96);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (result.results != null) {
            for (CompositionStep step : result.results) {
                if (step.contents == null) continue;
                for (CropNRotateModel content : step.contents) {
                    // Null, result and already-fixed contents get no row, so indexes in checks
                    // count only the remaining photos. For example, contents [result, A, fixed, B]
                    // give index 0 to A and 1 to B.
                    if (content == null || content.isResult() || content.isFixed()) continue;
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView image = new ImageView(this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(image, new LinearLayout.LayoutParams(size, size));
                    // Shows the cached copy when there is one, otherwise the remote uri.
                    Uri uri = content.uriPair.cache != null ? content.uriPair.cache : content.uriPair.getRemoteUri();
                    Glide.with(this).load(uri).into(image);
                    CheckBox check = new CheckBox(this);
                    // Gives each box its own id (1, 2, 3 and so on), which Android needs to save
                    // and restore each box's checked state separately when the activity is
                    // recreated.
                    check.setId(checks.size() + 1);
                    row.addView(check, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    checks.add(check);
                    list.addView(row);
                }
            }
        }
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(v -> {
            Fixed fixed = Fixed.create();
            // Index i is set from box i. With no boxes nothing is set, and the result is whatever
            // Fixed.create returns.
            for (int i = 0; i < checks.size(); i++) {
                fixed.setFixed(i, checks.get(i).isChecked());
            }
            setResult(RESULT_OK, new Intent().putExtra(Fixed.EXTRA, fixed));
            finish();
        });
        list.addView(done);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(scroll);
    }

    @Override
    public void updateTitle() {
        showBackIcon();
    }
}
