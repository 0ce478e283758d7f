/*
 * Crop-and-rotate screen that shows a single- or multi-image crop fragment built from the launch
 * extras. createCropIntent packs the session id, template, crop count, crop models and flags into
 * the intent; onCreate copies those extras into mExtras and passes them on as fragment arguments.
 * finishAfterTransition detaches the animation on the single-image fragment's next button before
 * the screen leaves.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.CropNRotateMultiFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

public class CropNRotateActivity extends UploaderSensitiveActivity {
    private static final String TAG = UtilsCommon.logTag("CropNRotateActivity");

    @State
    protected Bundle mExtras;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mExtras = intent.getExtras();
            // show_fab_immediately is added only when the caller didn't set it, and is written to
            // both the intent and mExtras so both hold the same value.
            if (mExtras != null && !mExtras.containsKey("show_fab_immediately")) {
                intent.putExtra("show_fab_immediately", true);
                mExtras.putBoolean("show_fab_immediately", true);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CropNRotateFragment.LOG_TAG);
        // The fragment is replaced on every fresh start, and after recreation only when none was
        // restored.
        if (fragment == null || savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            // Requires extras; e.g. count 3 gives the multi-image fragment, while 1 or a missing
            // count (read as 0) gives the single one.
            if (mExtras.getInt("count") > 1) {
                fragment = new CropNRotateMultiFragment();
            } else {
                fragment = new CropNRotateFragment();
            }
            fragment.setArguments(mExtras);
            ft.replace(R.id.content_frame, fragment, CropNRotateFragment.LOG_TAG);
            ft.commit();
        }
    }

    @Override
    public final void finishAfterTransition() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CropNRotateFragment.LOG_TAG);
        if(fragment instanceof CropNRotateFragment) {
            // drop pending animation callbacks before leaving
            CropNRotateFragment cropFragment = (CropNRotateFragment) fragment;
            View animatedView = cropFragment.nextButton;
            if (animatedView != null) {
                Animation animation = animatedView.getAnimation();
                if (animation != null) {
                    // The listener is cleared first so no callback of it runs while the animation
                    // is cleared on a leaving screen.
                    animation.setAnimationListener(null);
                }
                cropFragment.nextButton.clearAnimation();
            }
        }
        super.finishAfterTransition();
    }

    @Override
    public final void updateTitle() {
        super.updateTitle();
        setTitleRes(R.string.crop_title);
    }

    /**
     * showFullScreen is stored as wait_for_upload and hiResolution as high_resolution.
     */
    public static Intent createCropIntent(Context context, double sessionId, TemplateModel templateModel,
                                          int crops, CropNRotateModel[] cropModels, boolean showFullScreen,
                                          boolean hiResolution) {
        Intent intent = new Intent(context, CropNRotateActivityPortrait.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, templateModel);
        intent.putExtra("count", crops);
        intent.putExtra(CropNRotateModel.TAG, cropModels);
        intent.putExtra("wait_for_upload", showFullScreen);
        intent.putExtra("high_resolution", hiResolution);
        return intent;
    }
}
