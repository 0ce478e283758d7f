/*
 * Shows a login screen that is opened through an Intent. The factory methods put the entry point
 * (From), a request id, a from-menu flag and a migration flag into that Intent. On a fresh start,
 * onCreate copies these extras into @State fields, which the state saver keeps across recreation.
 * The fields go into a CompositionLoginFragment that is added only once, and the migration flag
 * also picks the title. Back and Up presses are logged as a skip.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.CompositionLoginActivityPortrait;
import com.norvenia.photolab.fragments.CompositionLoginFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class CompositionLoginActivity extends ToolbarActivity {

    static {
        UtilsCommon.getTag("CompositionLoginActivity");
    }

    /**
     * Delegates with migrateIgToFb set to false, so the screen gets the regular log-in title.
     */
    public static Intent createIntent(Context context, From from, long requestId, boolean fromMenu) {
        return createIntentWithMigration(context, from, requestId, fromMenu, false);
    }

    public static Intent createIntentWithMigration(Context context, From from, long requestId, boolean fromMenu, boolean migrateIgToFb) {
        // Targets the portrait subclass; these extra keys must match the ones read in onCreate.
        Intent intent = new Intent(context, CompositionLoginActivityPortrait.class);
        // The cast picks the Parcelable overload of putExtra over the Serializable one, so From
        // travels as its ordinal through writeToParcel.
        intent.putExtra(From.EXTRA, (Parcelable) from);
        intent.putExtra("from_menu", fromMenu);
        intent.putExtra(Intent.EXTRA_UID, requestId);
        intent.putExtra("migrate_fb", migrateIgToFb);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @State
    protected From mFrom;

    @State
    protected long mExtraId;

    @State
    protected boolean mFromMenu;

    @State
    protected boolean mIsMigrateIgToFb;


    @Override
    public final int getContentContainerLayout() {
        return R.layout.login_activity_content_container;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //if login is disabled - finish activity
        if (!Utils.isProfileAllowed(this)) {
            finish();
            return;
        }

        // Extras are read only when there is no saved state; on recreation the fields come from
        // saved state, and the shown event is not logged again.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            mFrom = intent.getParcelableExtra(From.EXTRA);
            mFromMenu = intent.getBooleanExtra("from_menu", false);
            // A missing request id defaults to -1.
            mExtraId = intent.getLongExtra(Intent.EXTRA_UID, -1);
            mIsMigrateIgToFb = intent.getBooleanExtra("migrate_fb", false);
            AnalyticsEvent.logCompositionLoginShown(getApplicationContext(), mFrom, AnalyticsEvent.LoginScreenOwner.PhotoLab);
        }

        updateTitle();

        final FragmentManager fm = getSupportFragmentManager();
        final String fragmentTag = CompositionLoginFragment.TAG;
        // The tag lookup prevents adding a second fragment when the fragment manager has already
        // restored the first one after recreation.
        if (fm.findFragmentByTag(fragmentTag) == null) {
            final CompositionLoginFragment fragment = CompositionLoginFragment.newInstance(mFrom, mExtraId, mFromMenu, mIsMigrateIgToFb);
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, fragmentTag);
            ft.commitAllowingStateLoss();
        }

        //track skip on onBackPressed
        addBackPressedListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean up) {
                // The method of return is Up when the flag is set, otherwise Back.
                AnalyticsEvent.logCompositionLoginSkip(CompositionLoginActivity.this, mFrom,
                        up ? AnalyticsEvent.MethodOfReturn.Up : AnalyticsEvent.MethodOfReturn.Back, AnalyticsEvent.LoginScreenOwner.PhotoLab);
                return false;
            }
        });
    }

    @Override
    public final void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        // Migration mode swaps the app-named log-in text for the migration dialog title; the close
        // icon is shown in both cases.
        String title = mIsMigrateIgToFb ? getString(R.string.migrate_fb_dialog1_title)
                : Utils.getStringWithAppName(getResources(), R.string.mixes_log_in);
        setTitleText(0, title);
    }

    /**
     * A parcel stores only ordinal(), so inserting or reordering constants changes which constant
     * a stored number maps to; ordinal 2 is Like now.
     */
    public enum From implements Parcelable {

        Default("default"),
        Create("create"),
        Like("like"),
        ProfileTab("profile_tab"),
        Comment("comment"),
        Bookmark("collection"),
        Follow("follow"),
        Migrate("migrate"),
        DeleteMe("delete_me"),
        WebTab("webtab");

        public static final String EXTRA = From.class.getName();
        public static final Parcelable.ClassLoaderCreator<From> CREATOR = new FromCreator();

        public String value;

        From(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
