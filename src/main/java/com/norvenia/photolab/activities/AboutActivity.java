/*
 * Shows the about screen with rows found by view id: version, restore, promo code, privacy
 * options, feedback, privacy policy, account deletion, more apps and manage subscription, plus
 * social links handled by the activity's own onClick. Most handlers return early once the activity
 * is destroyed. The redeem screen is started for result with code 8541, and onActivityResult then
 * runs the same log-and-isActivityLocked() step as the restore row. The manage-subscription row
 * depends on the saved subscription state and is refreshed in onCreate and after a purchase. A
 * hidden multi-finger tap gesture opens a dialog.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;

import com.google.android.ump.ConsentInformation;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.fragments.DeleteUserDialogFragment;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.SubscriptionState;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

import unnamed.AboutClickListener;
import unnamed.AboutResultCallback;
import unnamed.ViewClickDispatcher2;

public class AboutActivity extends ToolbarActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {

    public static final String TAG = UtilsCommon.getTag("AboutActivity");

    /**
     * Kept so refreshManageSubscription can redo visibility and click target after a purchase;
     * when the layout lacks the view it stays null and refresh does nothing.
     */
    public View manageSubscriptionView;

    @Override
    public final int getBaseContentLayout() {
        return R.layout.about;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView version = findViewById(R.id.version);
        // The label is filled from fixed literal values; the synced config version goes only into
        // the content description, so accessibility services read it but it is not shown.
        version.setText(getResources().getString(R.string.about_version, "0.5.2", 22));
        String configVersion = "Config version: " + SyncConfigService.getConfigVersion(getApplicationContext());
        version.setContentDescription(configVersion);

        findViewById(R.id.restore_inapp).setVisibility(View.VISIBLE);
        findViewById(R.id.restore_inapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDestroyed(AboutActivity.this)) return;
                String screenName = AnalyticsUtils.getActivityScreenName(AboutActivity.this);
                AnalyticsEvent.logButtonTappedSimple(getApplicationContext(), "restore", screenName);
                // The same log-and-isActivityLocked() pair runs in onActivityResult when the
                // redeem screen returns.
                isActivityLocked();
            }
        });

        findViewById(R.id.enter_promo_code).setVisibility(View.VISIBLE);
        findViewById(R.id.enter_promo_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDestroyed(AboutActivity.this)) return;
                try {
                    // Tries the store app's redeem scheme first; if no installed activity handles
                    // it, falls back to the web redeem page so a browser can open it instead.
                    Uri redeemUri = Uri.parse("market://redeem?code=");
                    Intent intent = new Intent(Intent.ACTION_VIEW, redeemUri);
                    if (!Utils.hasActivityFor(AboutActivity.this, intent)) {
                        redeemUri = Uri.parse("https://play.google.com/redeem?code=");
                        intent = new Intent(Intent.ACTION_VIEW, redeemUri);
                    }
                    // Request code 8541 is matched in onActivityResult. Any exception, such as
                    // nothing handling the fallback page, is only printed.
                    startActivityForResult(intent, 8541);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        manageSubscriptionView = findViewById(R.id.manage_subscription);
        refreshManageSubscription();

        // The privacy-options row is shown and wired only for non-pro users whose consent
        // information reports privacy options as REQUIRED; otherwise it keeps its layout
        // visibility and gets no listener.
        if (!BillingWrapper.loadProState(this) && GDPRChecker.getInstance(this).consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            findViewById(R.id.gdpr).setVisibility(View.VISIBLE);
            findViewById(R.id.gdpr).setOnClickListener(new AboutClickListener(this, 0));
        }

        findViewById(R.id.leave_feedback).setOnClickListener(new AboutClickListener(this, 1));

        // The privacy-policy view is optional in the layout, so the listener is attached only when
        // it exists.
        View removeWatermark = findViewById(R.id.photolab_privacy_policy);
        if (removeWatermark != null) {
            removeWatermark.setOnClickListener(new AboutClickListener(this, 2));
        }

        View deleteUser = findViewById(R.id.delete_user);
        if(deleteUser != null && Utils.isProfileAllowed(this)) {
            // registerForActivityResult must be called before the activity reaches STARTED, which
            // is why the launcher is created here in onCreate; the row appears only when profiles
            // are allowed.
            ActivityResultLauncher<Void> activityResultLauncher = registerForActivityResult(new DeleteUserDialogFragment.LoginContract(), new AboutResultCallback(this));

            deleteUser.setVisibility(View.VISIBLE);
            deleteUser.setOnClickListener(new ViewClickDispatcher2(2, this, activityResultLauncher));
        }

        View more = findViewById(R.id.more_apps);
        if (more != null) {
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isDestroyed(AboutActivity.this)) return;
                    try {
                        // The link comes from Settings; a malformed or unhandled link throws and
                        // is caught, so the tap then has no visible effect.
                        Uri moreUri = Uri.parse(Settings.getMoreAppsLink(AboutActivity.this));
                        startActivity(new Intent(Intent.ACTION_VIEW, moreUri));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The go-pro toolbar menu appears only in the free version with the setting enabled;
        // onMenuItemClick handles its buy item.
        if (Utils.isFreeVersion(this) && Settings.isShowGoProButtonToolbar(this)) {
            inflateToolbarMenu(R.menu.main);
            setToolbarMenuListener(this);
        }

        // Counts multi-finger taps: a first finger's ACTION_DOWN has one pointer and is never
        // counted, while each added finger's ACTION_POINTER_DOWN is. A gap over 5000 ms since the
        // last counted tap restarts the count.
        findViewById(R.id.easterEgg).setOnTouchListener(new View.OnTouchListener() {
            long lastTapMillis;
            int tapCount;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Activity activity = AboutActivity.this;
                if (UtilsCommon.isDestroyed(activity) || AboutActivity.this.isLockedStartNextActivity()) {
                    return false;
                }

                if (event != null) {
                    final int action = event.getAction();
                    if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                        if (event.getPointerCount() > 1) {
                            if ((SystemClock.uptimeMillis() - lastTapMillis) > 5000) {
                                tapCount = 0;
                            }
                            // Trace: nine counted taps, each within five seconds of the previous,
                            // bring tapCount to 9, and the tenth shows the dialog. Zeroing
                            // lastTapMillis makes the next counted tap see a gap above 5000 ms on
                            // a device up longer than that, so counting restarts from zero.
                            if (tapCount >= 9) {
                                lastTapMillis = 0;
                                AboutActivity.this.updateLockTime();
                                AnalyticsWrapper.getManager(activity).logEvent("easter_egg_dialog_shown", EventParams.builder().build(), false);
                                Utils.showDialogFragment(AboutActivity.this.getSupportFragmentManager(), new EasterEggDialogFragment(), EasterEggDialogFragment.TAG);
                            } else {
                                tapCount++;
                                lastTapMillis = SystemClock.uptimeMillis();
                            }
                        }
                    }
                }
                // Returns true even for uncounted events, consuming the whole touch stream on this
                // view; only while destroyed or locked does it return false.
                return true;
            }
        });

    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (UtilsCommon.isDestroyed(this)) return false;
        if (item != null && item.getItemId() == R.id.buy && !UtilsCommon.isDestroyed(this)) {
            // The buy item passes the toolbar placement name to isPlacementBlocked; returning true
            // marks the click handled, and any other item falls through to false.
            isPlacementBlocked("navbarbut");
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (UtilsCommon.isDestroyed(this)) return;
        String url = null;
        // Only the three social-follow ids map to a URL; any other id leaves url null and returns
        // without opening anything.
        switch (v.getId()) {
            case R.id.follow_facebook:
                url = "https://www.facebook.com/ExampleApp/";
                break;
            case R.id.follow_twitter:
                url = "https://twitter.com/example_app/";
                break;
            case R.id.follow_instagram:
                url = "https://www.instagram.com/example_app/";
                break;
        }
        if (url == null) return;
        try {
            UrlOpener.openUrl(this, Uri.parse(url));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateTitle() {
        setTitleRes(R.string.about);
        showBackIcon();
    }

    /**
     * Builds an ACTION_SENDTO mailto intent to the support address whose subject carries the app
     * name and a hashed device id, attaching uri when given. Returns true once the intent starts;
     * any throwable is printed, recorded as a crash and yields false.
     */
    public static boolean sendFeedbackEmail(Activity activity, Uri uri) {
        try {
            AnalyticsWrapper.getManager(activity).logEvent("feedback_tapped", EventParams.builder().build(), false);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            String deviceId = Utils.getDeviceIdHash(activity, true);
            boolean ignored = AnalyticsUtils.isIgnoredScreen(AnalyticsUtils.getApkHash(activity));
            // An id hash h appears in the subject as "[h]" when isIgnoredScreen accepts the APK
            // hash and as "(h)" otherwise.
            if (ignored) {
                deviceId = "[" + deviceId + "]";
            } else {
                deviceId = "(" + deviceId + ")";
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject, activity.getString(R.string.app_name), deviceId));

            if (uri != null) {
                Utils.grantUriToActivities(activity, emailIntent, uri);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            activity.startActivity(emailIntent);
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, throwable);
            return false;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Result code and data are only logged, so any return from the redeem screen,
            // cancelled or not, is logged as a restore tap from the promo-code source and triggers
            // isActivityLocked().
            if (requestCode == 8541) {
                Log.i(TAG, "onActivityResult PROMO_REQUEST_CODE resultCode=" + resultCode + "; " + data);
                AnalyticsEvent.logButtonTappedSimple(getApplicationContext(), "restore", "about_promo_code");
                isActivityLocked();
        }
    }

    public final void refreshManageSubscription() {
        if (manageSubscriptionView == null) {
            return;
        }

        // A manage link exists only when the last saved subscription state is managed and has a
        // non-empty sku; the sku and this package name fill the store subscriptions page query.
        SubscriptionState subscriptionState = SubscriptionState.getLastSubsState(this);
        Uri uri = null;
        if (subscriptionState != null && subscriptionState.isManagedState()) {
            if (!TextUtils.isEmpty(subscriptionState.sku)) {
                uri = Uri.parse(String.format(Locale.US,
                        "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        subscriptionState.sku, getPackageName()));
            }
        }
        // With no link the view is hidden and its listener cleared, so a listener left from an
        // earlier state cannot fire.
        manageSubscriptionView.setVisibility(uri == null ? View.GONE : View.VISIBLE);
        manageSubscriptionView.setOnClickListener(uri == null ? null : new ViewClickDispatcher2(3, this, uri));
    }

    @Override
    public final void onProVersionBought(String state, boolean testApi, boolean showPromo, boolean finishAfterOk) {
        super.onProVersionBought(state, testApi, showPromo, finishAfterOk);
        // Re-evaluated after a purchase so the manage row appears without reopening the screen.
        refreshManageSubscription();
    }
}
