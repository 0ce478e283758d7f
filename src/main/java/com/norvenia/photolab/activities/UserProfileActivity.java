/*
 * Shows another user's profile feed, and sends requests for the signed-in user's own profile to a
 * profile tab instead. openProfile builds a UserProfileActivityPortrait intent from a
 * CompositionAPI.User, or defers to launchProfileOrMain when the item is the current user and isMe
 * is false. launchProfileOrMain reads TabsLiveData once and picks a MainActivity or
 * MainTabActivity intent from the profile tab's showAs value, then starts it or hands it to a
 * callback. onCreate adds the feed and, in the new style, header fragments; onResume closes the
 * screen for blocked users and redirects when the profile is the user's own.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.material.tabs.TabLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.deeplink.DeepLinkIntentCallback;
import com.norvenia.photolab.activities.maintab.MainTabActivity;
import com.norvenia.photolab.activities.portrait.UserProfileActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.db.BlockedContentSource;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.ProfileHeaderFragment;
import com.norvenia.photolab.fragments.UserFeedFragment;
import com.norvenia.photolab.livedata.TabsLiveData;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.TaskRunnable;

public class UserProfileActivity extends ToolbarActivity {

    private static final String TAG = UtilsCommon.getTag("UserProfileActivity");
    public static final int UNSET = 0;
    /**
     * Profile owner's id from EXTRA_UID, or -1 when absent; onResume checks it against blocked
     * content and the signed-in id.
     */
    public int userId;
    public TabLayout tabLayout;
    public RadioGroup modeRadioGroup;

    /**
     * Receives the chosen intent, or null when no profile tab exists.
     */
    public interface BuildMeCallback {
        void onIntentReady(Intent intent);
    }

    public static void openProfile(Context context, LifecycleOwner owner, CompositionAPI.User item, boolean isMe, String proxyUserId, DeepLinkIntentCallback intentCallback) {
        // Redirects only when the item is the signed-in user and isMe is false; with isMe true a
        // portrait profile opens even for the user's own id.
        if (!isMe && item.uid == Profile.getUserId(context)) {
            launchProfileOrMain(context, owner, intentCallback, null);
        } else {
            Intent intent = new Intent(context, UserProfileActivityPortrait.class);
            intent.putExtra(Intent.EXTRA_UID, item.uid);
            intent.putExtra(Intent.EXTRA_TITLE, item.getShortPrintName());
            intent.putExtra("user_profile_pic", item.profilePicture);
            intent.putExtra("share_url", item.shareUrl);
            intent.putExtra("user_social_item", item.getValidSocialItem());
            intent.putExtra("force_me", item.isMeOwner());
            intent.putExtra("community_effects", item.communityEffects);
            intent.putExtra("proxy_user_id", proxyUserId);
            // Without a callback the intent starts at once; with one, the caller decides what to
            // do with it.
            if (intentCallback == null) context.startActivity(intent);
            else {
                intentCallback.onIntentReady(intent);
            }
        }
    }

    public static void launchProfileOrMain(Context activityContext,
                                           LifecycleOwner owner,
                                           BuildMeCallback buildMeCallback,
                                           FeedFragment.FeedType feedType) {
        // A new TabsLiveData is created on each call, so every call observes on its own.
        TabsLiveData liveData = new TabsLiveData(activityContext, null);
        Observer<List<? extends Tab>> observer = new Observer<List<? extends Tab>>() {
            @Override
            public void onChanged(List<? extends Tab> tabs) {
                // Unsubscribes on the first delivery so only one tab list is acted on, even if the
                // data changes later.
                liveData.removeObserver(this);
                if (!UtilsCommon.isEmpty(tabs)) {
                    for (Tab tab : tabs) {
                        // 11 is the profile tab type
                        if (tab.type == 11) {
                            Intent intentTmp;
                            // A null showAs, or one containing "tab", opens the profile inside
                            // MainActivity with clear-top and single-top flags; any other value
                            // opens MainTabActivity for that tab's id.
                            if (tab.showAs == null || tab.showAs.contains("tab")) {
                                intentTmp = MainActivity.createIntent(activityContext, 1100, feedType, null);
                                intentTmp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            } else {
                                intentTmp = MainTabActivity.Companion.createIntent(activityContext, tab.id, null, feedType);
                            }
                            if (buildMeCallback == null) {
                                activityContext.startActivity(intentTmp);
                            } else {
                                buildMeCallback.onIntentReady(intentTmp);
                            }
                            // Stops at the first profile tab and ignores any later match.
                            return;
                        }
                    }
                }
                // Reached when the list is empty or has no profile tab: a callback gets null, and
                // without one nothing is started.
                if (buildMeCallback != null) buildMeCallback.onIntentReady(null);
            }
        };

        // Without an owner the observer stays registered until it removes itself; off the main
        // thread the work is posted to the main looper with the same liveData and observer, since
        // observeForever needs the main thread.
        if (owner == null) {
            if (Utils.isMainThread()) {
                liveData.observeForever(observer);
            } else {
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(13, liveData, observer));
            }
        } else {
            liveData.observe(owner, observer);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When profiles are not allowed, the activity closes before any layout setup.
        if (!Utils.isProfileAllowed(this)) {
            finish();
            return;
        }
        applyContentBackground();

        Intent intent = getIntent();
        userId = intent.getIntExtra(Intent.EXTRA_UID, -1);
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        String profilePic = intent.getStringExtra("user_profile_pic");
        String shareUrl = intent.getStringExtra("share_url");
        CompositionAPI.SocialItem socialItem = intent.getParcelableExtra("user_social_item");
        // Same extra as userId, read again for the fragment arguments.
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        boolean isForceMe = intent.getBooleanExtra("force_me", false);
        boolean forCommunity = intent.getBooleanExtra("community_effects", false);
        String proxyUserId = intent.getStringExtra("proxy_user_id");

        // The style flag decides which of the two tab views is kept: the other is hidden, and the
        // visible one is stored in tabLayout.
        boolean newProfile = isNewProfileEnabled();
        findViewById(R.id.new_style_divider).setVisibility(newProfile ? View.VISIBLE : View.GONE);
        findViewById(newProfile ? R.id.old_style_tabs : R.id.tabs).setVisibility(View.GONE);
        tabLayout = findViewById(newProfile ? R.id.tabs : R.id.old_style_tabs);
        modeRadioGroup = findViewById(R.id.modeRadioGroup);

        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = UserFeedFragment.TAG;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Added only when none exists under the tag; after recreation the FragmentManager restores
        // it, so arguments are not rebuilt.
        if (fragment == null) {
            fragment = new UserFeedFragment();
            Bundle args = new Bundle();
            args.putInt(Intent.EXTRA_UID, uid);
            args.putString(Intent.EXTRA_TITLE, title);
            args.putString("user_profile_pic", profilePic);
            args.putString("share_url", shareUrl);
            args.putParcelable("user_social_item", socialItem);
            args.putBoolean("force_me", isForceMe);
            args.putBoolean("community_effects", forCommunity);
            fragment.setArguments(args);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.content_frame, fragment, tag);
            // Commits even after state has been saved, accepting that the transaction may be lost
            // in that case.
            ft.commitAllowingStateLoss();
        }

        // The header fragment exists only in the new profile style and also receives the proxy
        // user id.
        if (newProfile) {
            tag = ProfileHeaderFragment.TAG;
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new ProfileHeaderFragment();
                Bundle args = new Bundle();
                args.putInt(Intent.EXTRA_UID, uid);
                args.putString(Intent.EXTRA_TITLE, title);
                args.putString("user_profile_pic", profilePic);
                args.putString("proxy_user_id", proxyUserId);
                fragment.setArguments(args);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.profile_header_container, fragment, tag);
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public final int getContentContainerLayout() {
        return R.layout.activity_user_profile;
    }

    @Override
    public final void updateTitle() {
        showBackIcon();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        // A blocked profile is closed on every resume, not only the first.
        if (context != null && BlockedContentSource.Companion.getInstance(context).isBlocked(userId, null, null, null)) {
            finish();
            return;
        }
        // A signed-in user viewing their own profile is redirected with this activity as the
        // lifecycle owner; the callback starts the chosen intent when there is one and finishes
        // this screen either way.
        if (context != null && UserToken.hasToken(context) && userId == Profile.getUserId(context)) {
            launchProfileOrMain(context, this, new BuildMeCallback() {
                @Override
                public void onIntentReady(Intent intent) {
                    if (intent != null) {
                        UserProfileActivity.this.startActivity(intent);
                    }
                    finish();
                }
            }, null);
        }
    }
}
