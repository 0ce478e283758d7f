/*
 * Shows a web processing result with a list of share targets, and leaves the sharing itself to a
 * WebShareProcessor. onCreate requires extras with a session_id and reads the WebShareData from
 * them. It reuses processor state saved under WebShareProcessor.TAG when present, and otherwise
 * builds a fresh processor. It then places a preview fragment and a share list fragment, adds a
 * close menu when provider 0 is listed, and may start saving automatically. The processor reports
 * each finished share through shareCallback.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.WebShareFragment;
import com.norvenia.photolab.fragments.WebShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.WebShareData;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.web.WebShareProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class WebShareActivity extends ToolbarActivity {
    public static final String TAG = UtilsCommon.makeTag("WebShareActivity");

    public final PermissionHelper permissionHelper = new PermissionHelper(this);
    public WebShareData shareData;

    /**
     * After a share, sets the activity's result to OK. The activity closes only when the share
     * data asks to close after sharing, and a dead activity is left alone.
     */
    public final WebShareProcessor.OnShareCallback shareCallback = new WebShareProcessor.OnShareCallback() {
        @Override
        public final void onShared() {
            WebShareActivity activity = WebShareActivity.this;
            if (UtilsCommon.isDead(activity)) return;

            activity.setResult(RESULT_OK);

            if (activity.shareData.getCloseAfterShare()) {
                ActivityCompat.finishAfterTransition(activity);
            }
        }
    };
    public WebShareProcessor processor = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        // Null or empty extras, or extras without a session_id, finish the activity at once.
        if (UtilsCommon.isEmptyBundle(extras) || !extras.containsKey("session_id")) {
            Log.e(TAG, "Empty intent extras!");
            finish();
            return;
        }

        // Set up share data
        shareData = extras.getParcelable(WebShareData.Companion.getEXTRA());

        // Restore the processor saved before recreation, if any
        Bundle processorState = getSavedStateRegistry().consumeRestoredStateForKey(WebShareProcessor.TAG);
        // A restored processor takes its session id, share data, chosen share item, downloaded
        // file path and tab or template id from the saved state, not from the intent.
        processor = processorState == null ? null : new WebShareProcessor(this,
                processorState.getDouble("session_id"),
                (WebShareData) processorState.getParcelable(WebShareData.Companion.getEXTRA()),
                shareCallback,
                (AppShareItem) processorState.getParcelable(AppShareItem.EXTRA),
                processorState.getString("downloaded_remote_result_file"),
                permissionHelper,
                processorState.getString("tab_or_template_id")
        );

        // A fresh processor takes its session id and tab or template id from the intent, and
        // starts with no share item and no downloaded file.
        if (processor == null) {
            processor = new WebShareProcessor(this,
                    extras.getDouble("session_id"),
                    shareData,
                    shareCallback,
                    null,
                    null,
                    permissionHelper,
                    extras.getString("tab_or_template_id")
            );
        }

        // Create share list
        String remoteShareUrl = shareData.getShareUrl() == null ? null : shareData.getShareUrl().toString();
        // The offered share kinds come from the remote result URI and the share URL string, which
        // is null when the data has no share URL.
        ArrayList shareItems = WebShareProcessor.getShareKinds(shareData.getRemoteResultUri(), remoteShareUrl);

        CompatibilityHelper.applyBottomInsets(this, findViewById(R.id.share_list));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Uri remoteResultUri = shareData.getRemoteResultUri();
        boolean noSound = shareData.getNoSound();
        Fragment shareFragment = new WebShareFragment();
        Bundle shareArgs = new Bundle();
        shareArgs.putParcelable("image_to_show", remoteResultUri);
        shareArgs.putBoolean("no_sound", noSound);
        shareFragment.setArguments(shareArgs);
        // replace removes any fragment the container already holds, including one restored after
        // recreation, before adding the new one.
        ft.replace(R.id.share_content, shareFragment, WebShareFragment.TAG);

        int[] providers = shareData.getProviders();
        String[] igShareTo = shareData.getIgData().getIgShareTo();
        Fragment listFragment = new WebShareListFragment();
        Bundle listArgs = new Bundle();
        listArgs.putIntArray("providers", providers);
        listArgs.putParcelableArrayList(ProcessingResultEvent.Kind.EXTRA, shareItems);
        listArgs.putStringArray("ig_share_to", igShareTo);
        listFragment.setArguments(listArgs);
        ft.replace(R.id.share_list, listFragment, WebShareListFragment.TAG);

        // This commit goes through even if the state has already been saved, but then the
        // transaction is not part of that saved state.
        ft.commitAllowingStateLoss();

        // When provider 0 is listed, the share menu is added, and any of its items closes the
        // screen with the exit transition.
        if (shareData.getProviders() != null && UtilsCommon.contains(shareData.getProviders(), 0)) {
            inflateToolbarMenu(R.menu.share);
            setToolbarMenuListener(item -> {
                ActivityCompat.finishAfterTransition(this);
                return true;
            });
        }

        // Auto-save runs only on a fresh start, one second after creation, so a recreated activity
        // does not save again.
        if (savedInstanceState == null && shareData.getAutoSave()) {
            new Handler().postDelayed(() -> processor.saveAndShare(null), 1000L);
        }
    }

    @Override
    public final void updateTitle() {
        setTitleRes(R.string.save_share_title);
        showBackIcon();
    }

    @Override
    public final int getBaseContentLayout() {
        return R.layout.share_activity;
    }


}
