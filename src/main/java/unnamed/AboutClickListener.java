/*
 * One click listener serves several controls on the About screen, and action picks what a tap
 * does. Action 0 logs consent-dialog analytics and opens the privacy options form through the User
 * Messaging Platform. Action 1 starts the send-feedback flow. Any other value opens a fixed
 * privacy page. Each branch first returns when the activity is dead, so a tap during teardown is
 * ignored. The feedback branch also uses the activity's start lock: it checks
 * isLockedStartNextActivity, then calls updateLockTime before it does anything else.
 */
package unnamed;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.UserMessagingPlatform;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Only 0 and 1 have their own cases; every other value, negatives
     * included, goes to the default.
     */
    public final int action;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity aboutActivity, int i) {
        this.action = i;
        this.activity = aboutActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AboutActivity aboutActivity = this.activity;
        switch (this.action) {
            case 0: {
                // Throws NullPointerException at once if the listener was built with a null
                // activity, before any other work runs.
                aboutActivity.getClass();
                if (UtilsCommon.isActivityDead(aboutActivity)) {
                    return;
                }
                AnalyticsEvent.aboutItemClicked(aboutActivity, "gdpr", AnalyticsUtils.getScreenName(aboutActivity));
                VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(aboutActivity);
                EventParams.Builder builder = EventParams.builder();
                builder.add(2, "type");
                analyticManager.logEvent("consent_dialog_shown", builder.build(), false);
                // Both analytics calls come before the form is requested, so they are logged even
                // if the form never appears; the consent manager and activity go to the dismiss
                // listener for use after the form closes.
                GoogleMobileAdsConsentManager consentManager = GDPRChecker.getConsentManager(aboutActivity);
                UserMessagingPlatform.showPrivacyOptionsForm(aboutActivity, new ConsentFormDismissListener(aboutActivity, consentManager));
                return;
            }
            case 1: {
                aboutActivity.getClass();
                // This branch also returns early while the activity is locked, so a tap in that
                // state does nothing.
                if (UtilsCommon.isActivityDead(aboutActivity) || aboutActivity.isLockedStartNextActivity()) {
                    return;
                }
                // The lock time is updated before either the dialog or the direct send, so both
                // paths start from a fresh lock.
                aboutActivity.updateLockTime();
                // When the settings flag is on, sending is left to the dialog's buttons. Otherwise
                // logs go out with no Uri, and the lock time is renewed only when
                // sendFeedbackEmail returns true.
                if (Settings.isShowSendLogsToSupportDialog(aboutActivity)) {
                    // Both buttons go to AboutDialogClickListener, which tells them apart by the
                    // codes 0 and 1.
                    Dialog create = new MaterialAlertDialogBuilder(aboutActivity, R.style.Theme_Photo_Styled_Dialog).setMessage(R.string.send_logs_dialog_message).setPositiveButton(R.string.send_logs_dialog_yes, new AboutDialogClickListener(aboutActivity, 0)).setNegativeButton(R.string.send_logs_dialog_no, new AboutDialogClickListener(aboutActivity, 1)).create();
                    // The dismiss listener is attached before show, so it runs however the dialog
                    // is dismissed, by a button or otherwise.
                    create.setOnDismissListener(new ToolbarDismissListener(aboutActivity, 0));
                    create.show();
                    return;
                } else if (AboutActivity.sendFeedbackEmail(aboutActivity, null)) {
                    aboutActivity.updateLockTime();
                    return;
                } else {
                    return;
                }
            }
            default: {
                aboutActivity.getClass();
                if (UtilsCommon.isActivityDead(aboutActivity)) {
                    return;
                }
                // Any Throwable from parsing or opening the address is printed and swallowed, so a
                // failure leaves the screen as it was instead of escaping the click handler.
                try {
                    UrlOpener.openUrl(aboutActivity, Uri.parse("https://vendor.example/privacy"));
                    return;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return;
                }
            }
        }
    }
}
