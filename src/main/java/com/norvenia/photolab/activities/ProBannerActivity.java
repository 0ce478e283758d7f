/*
 * Hosts a ProBannerResultFragment that shows a processed result together with a pro banner.
 * createIntent packs the session, template, result uri, tracking info, ad type and similar flag
 * into extras aimed at the portrait subclass. onCreate copies them into @State fields only on a
 * fresh launch and relies on restored state after recreation. The fragment is added once, and its
 * first creation logs a banner-shown event. A back press logs a skip event. Buying pro, or a
 * sticky processing error for the same session, closes the screen.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.ProBannerActivityPortrait;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ProBannerResultFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProBannerActivity extends BaseActivity {

    public static final String logTag = UtilsCommon.getTag("ProBannerActivity");

    public static Intent createIntent(Context context, double sessionId, TemplateModel templateModel,
                                      ProcessingResultEvent.Kind kind, Uri templateUri, String templateTrackingInfo,
                                      AdType adType, boolean isFromSimilar) {
        // The intent targets the portrait subclass, not this class.
        Intent starter = new Intent(context, ProBannerActivityPortrait.class);
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putParcelable(ProcessingResultEvent.Kind.EXTRA, kind);
        args.putParcelable("EXTRA_IMAGE_URI", templateUri);
        args.putString("result_tracking_info", templateTrackingInfo);
        args.putParcelable(AdType.EXTRA, adType);
        args.putBoolean("from_similar", isFromSimilar);
        starter.putExtras(args);
        return starter;
    }

    @State
    protected TemplateModel mTemplateModel;
    @State
    protected double mSessionId;
    @State
    protected Uri mResultLocalUri;
    @State
    protected String mResultTrackingInfo;
    @State
    protected AdType mAdType;
    @State
    protected boolean mIsFromSimilar;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame is built in code and given the content_frame id so the fragment can be added
        // to and found in it.
        final FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.setId(R.id.content_frame);
        setContentView(contentFrame);

        // On recreation the extras are not read again, and the @State fields restored by the state
        // saver are used instead.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // Missing extras leave nothing to show, so the screen closes.
            if (args == null) {
                finish();
                return;
            }
            mSessionId = args.getDouble("session_id");
            mTemplateModel = args.getParcelable(TemplateModel.EXTRA);
            mResultLocalUri = args.getParcelable("EXTRA_IMAGE_URI");
            mResultTrackingInfo = args.getString("result_tracking_info");
            mAdType = args.getParcelable(AdType.EXTRA);
            mIsFromSimilar = args.getBoolean("from_similar");
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        // After recreation the fragment manager has already restored the fragment, so it is not
        // added twice and the shown event is not logged again.
        if (fragment == null) {
            fragment = new ProBannerResultFragment();
            Bundle fragmentArgs = ResultFragment.newArguments(
                    mSessionId, mTemplateModel, mResultLocalUri, mResultTrackingInfo, null, 3,
                    mAdType, null, null, -1, false, null);
            // The similar flag is put into the arguments after newArguments builds them.
            fragmentArgs.putBoolean("from_similar", mIsFromSimilar);
            fragment.setArguments(fragmentArgs);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, logTag);
            // The commit is allowed even after state has been saved, so the add is not rejected if
            // this runs late.
            ft.commitAllowingStateLoss();

            // A missing template logs a null legacy id here, while the back-press event below
            // sends an empty string instead.
            final String legacyId = mTemplateModel == null ? null : mTemplateModel.legacyId;
            AnalyticsEvent.logGoproBannerShown(this,
                    legacyId,
                    "demo");
        }

        final OnBackPressedListener onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean fromUserBackButton) {
                AnalyticsEvent.logGoproBannerSkip(ProBannerActivity.this,
                        mTemplateModel == null ? "" : mTemplateModel.legacyId,
                        "demo");
                return false;
            }
        };

        // The listener is registered on every onCreate, including after recreation, since the old
        // activity instance is gone.
        backPressedOwner.addListener(onBackPressedListener);
    }

    @Override
    public final void onProVersionBought(final String months, boolean isNewDesign, boolean isCancelled, boolean needLogin) {
        // Every purchase callback closes the screen, whatever the months, design, cancelled or
        // login values are.
        finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(final ProcessingErrorEvent event) {
        // Sticky delivery hands over an error posted before this screen subscribed; events from
        // other sessions are ignored through an exact double comparison.
        if (UtilsCommon.isFinishingOrDestroyed(this) || (event.sessionId != mSessionId))
            return;

        // All sticky ProcessingErrorEvent instances are removed by class so the error is not
        // delivered again, for example after recreation.
        EventBus.getDefault().removeStickyEvent(event.getClass());
        ErrorLocalization.logAndShowError(getApplicationContext(), logTag, event.error);
        finish();
    }
}
