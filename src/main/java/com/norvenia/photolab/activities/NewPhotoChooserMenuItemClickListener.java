/*
 * Dispatches toolbar and overflow menu clicks on the photo chooser screen by item id to share,
 * info, abuse report, block, delete, sound, link copy, bookmark and effect actions. It reads the
 * activity's composition, video player, template and external listener at click time. Dialog and
 * network results go to DeleteCompositionDialogListener and AbuseReportCallback, which are given
 * this listener. Only an external listener that consumes the click or the star branch can return
 * true; every other path returns false, even after acting.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.activities.portrait.CompositionInfoActivityPortrait;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.BlockedContentSource;
import com.norvenia.photolab.fragments.AskDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Toolbar menu handler for the photo chooser. color is the tint reapplied to the sound icon after
 * its drawable is swapped.
 */
class NewPhotoChooserMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final NewPhotoChooserActivity activity;
    public final int color;

    public NewPhotoChooserMenuItemClickListener(NewPhotoChooserActivity newPhotoChooserActivity, int i) {
        this.activity = newPhotoChooserActivity;
        this.color = i;
    }

    @Override
    @TargetApi(17)
    public final boolean onMenuItemClick(MenuItem item) {
        NewPhotoChooserActivity activity = this.activity;
        activity.getClass();
        // When the activity is destroyed, the click is reported as unhandled.
        if (UtilsCommon.isDestroyed(activity)) {
            return false;
        }
        // The pager fragment gets a back press before any item is handled, whatever item was
        // clicked.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        if (fragment instanceof PhotoChooserPagerFragment) {
            ((PhotoChooserPagerFragment) fragment).handleBackPress();
        }
        // The composition is read once, so every branch below tests the same reference. It is null
        // until the screen has a loaded composition.
        CompositionModel composition = activity.composition;
        // An external listener gets the first chance. If it consumes the click, nothing below
        // runs.
        if (activity.menuItemClickListener != null && activity.menuItemClickListener.onMenuItemClick(item)) {
            return true;
        }
        // Most branches need a loaded composition. When it is null they fall through and the click
        // returns false.
        if (item.getItemId() == R.id.share && composition != null) {
            // The toolbar share opens the app's bottom sheet with the share URL, while more_share
            // further down goes straight to a text share.
            ShareBottomSheetDialogFragment.show(activity.getSupportFragmentManager(), composition.docShareUrl, null, null);
        } else if (item.getItemId() == com.applovin.sdk.R.id.info && composition != null && !activity.isLockedStartNextActivity()) {
            Intent intent = new Intent(activity, CompositionInfoActivityPortrait.class);
            intent.putExtra(TemplateModel.EXTRA, composition);
            activity.withExtraTheme(intent);
            // The lock time is updated before launching, and this branch runs only while
            // isLockedStartNextActivity returns false.
            activity.updateLockTime();
            // The video player is released before the info screen opens.
            if (activity.videoPlayerManager != null) {
                activity.videoPlayerManager.releasePlayer();
            }
            AnalyticsEvent.logPhotoChooserMore(activity, "combo_about", Long.toString(composition.id));
            // Shared-element transition anchored on the large preview frame.
            ContextCompat.startActivity(activity, intent, Utils.makeSingleTransitionOptions(activity.findViewById(R.id.preview_large_frame), activity));
        } else if (item.getItemId() == R.id.abuse && composition != null) {
            // The numeric id goes to the photo chooser analytics and the abuse request, while the
            // complaint event below uses the formatted analytic id instead.
            long j = composition.id;
            Context applicationContext = activity.getApplicationContext();
            String analyticId = composition.getAnalyticId();
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(applicationContext);
            EventParams.Builder builder = EventParams.builder();
            builder.putString("compositionId", AnalyticsEvent.formatAnalyticId(analyticId));
            manager.logEvent("composition_complaint", builder.build(), false);
            AnalyticsEvent.logPhotoChooserMore(activity, "abuse_combo", Long.toString(j));
            // The report is sent with a fixed reason text and completes asynchronously in
            // AbuseReportCallback, which gets the application context. The click returns false at
            // once without waiting for the result.
            RestClient.getClient(applicationContext).abuseDoc(j, "I just don't like it").enqueue(new AbuseReportCallback(this, applicationContext));
        } else if (item.getItemId() == R.id.block_combo && composition != null) {
            // Nothing is blocked here: the action runs from the listener only if the user confirms
            // the ask dialog.
            AskDialogFragment.show(activity, AskDialogFragment.Type.BLOCK_COMBO, BlockedContentSource.createBlockComboListener(activity, composition));
        } else if (item.getItemId() == R.id.block_user && composition != null) {
            int userUid = composition.userUid;
            Long id = composition.id;
            AskDialogFragment.show(activity, AskDialogFragment.Type.BLOCK_USER, BlockedContentSource.createBlockUserListener(activity, userUid, id));
        } else if (item.getItemId() == R.id.delete && composition != null) {
            long id = composition.id;
            Context applicationContext = activity.getApplicationContext();
            // Deletion also waits for confirmation. The listener gets the application context, the
            // composition and its id, taken at click time.
            AskDialogFragment.show(activity, AskDialogFragment.Type.COMBO, new DeleteCompositionDialogListener(this, applicationContext, composition, id));
        } else {
            // Handled only when a player exists. setIcon replaces the drawable, so the tint has to
            // be applied again.
            if (item.getItemId() == R.id.sound_control) {
                VideoPlayerManager videoPlayerManager = activity.videoPlayerManager;
                if (videoPlayerManager != null) {
                    boolean soundTurnedOn = activity.soundControlState.toggleSound(videoPlayerManager);
                    item.setIcon(soundTurnedOn ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
                    CompatibilityHelper.tintMenuItem(item, this.color);
                    AnalyticsEvent.logSoundSwitch(activity, composition.getAnalyticId(), "toolbar", soundTurnedOn);
                    // A handled sound toggle still returns false. The early return keeps the
                    // share, copy and star checks below from running.
                    return false;
                }
            }
            if (item.getItemId() == R.id.more_share && composition != null) {
                Utils.shareText(activity, composition.docShareUrl);
                AnalyticsEvent.logPhotoChooserMore(activity, "share_combo", Long.toString(composition.id));
            } else if (item.getItemId() == R.id.more_copy_link && composition != null) {
                String str = composition.docShareUrl;
                Utils.copyLink(activity, str);
                // Unlike the other branches, this analytics call logs the copied URL itself rather
                // than the composition id.
                AnalyticsEvent.logPhotoChooserMore(activity, "copy_url", str);
            } else if ((item.getItemId() == R.id.star || item.getItemId() == R.id.more_star) && composition != null) {
                // star is the toolbar item and more_star the overflow one. The second argument is
                // true only for the toolbar star, and toggleBookmark's result becomes the click
                // result.
                return activity.toggleBookmark(true, item.getItemId() == R.id.star, composition);
            } else if (item.getItemId() == R.id.combos_with_effect && composition == null) {
                // This is the only branch that needs composition to be null. It opens
                // CompositionEffectActivityPortrait with the activity's template instead.
                TemplateModel template = activity.template;
                Intent intent2 = new Intent(activity, CompositionEffectActivityPortrait.class);
                intent2.putExtra("template", template);
                activity.withExtraTheme(intent2);
                activity.startActivity(intent2);
            }
        }
        // Handled items other than the star also end here, so false does not mean that no action
        // ran.
        return false;
    }
}
