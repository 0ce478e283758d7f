/*
 * Shows a ProfileInfoFragment for a user's likes, followers or following list. The fragment gets
 * the UserInfo under "user_action" and the title extra, both copied from the intent. The activity
 * closes at once when profiles are not allowed. The fragment is looked up by its tag so a
 * recreated activity reuses it. updateTitle picks the toolbar title from the UserInfo kind.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.fragments.ProfileInfoFragment;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProfileInfoActivity extends ToolbarActivity {

    public static final int flags;

    static {
        flags = 0;
        UtilsCommon.getTag("ProfileInfoActivity");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before any fragment work, so nothing is added when profiles are
        // disabled.
        if(!Utils.isProfileAllowed(this)) {
            finish();
            return;
        }
        Intent intent = getIntent();

        applyContentBackground();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ProfileInfoFragment.TAG);
        if (fragment == null) {
            // Extras are forwarded as they are, so a missing UserInfo or title reaches the
            // fragment as null.
            UserInfo userInfo = intent.getParcelableExtra("user_action");
            String userName = intent.getStringExtra("android.intent.extra.TITLE");
            fragment = new ProfileInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable("user_action", userInfo);
            args.putString("android.intent.extra.TITLE", userName);
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, ProfileInfoFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void updateTitle() {
        showBackIcon();
        Intent intent = getIntent();
        UserInfo userInfo = intent.getParcelableExtra("user_action");

        // ACTIVITY maps to the likes title and FOLLOWERS to the followers title, while any other
        // kind falls through to following; the intent must carry a UserInfo, since its kind is
        // read without a null check.
        setTitleRes(userInfo.kind == UserInfo.Kind.ACTIVITY ?
                R.string.profile_likes_tab :
                userInfo.kind == UserInfo.Kind.FOLLOWERS ?
                        R.string.profile_followers_tab : R.string.profile_following_tab);
    }
}
