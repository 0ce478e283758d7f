/*
 * Opens one category passed as the "category" parcelable extra, finishing at once without it. It
 * titles the toolbar, may add a go-pro menu, loads a banner and puts either a feed fragment or a
 * content-list fragment into the content frame, chosen by category.isFeedScreen(). After the
 * fragment transaction a loader fetches the category's toolbar theme and applies it while the
 * activity lives. The title is set in onCreate; updateTitle only adds the back icon.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.informe.barbify.R;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.loaders.ThemeLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class CategoryActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener {

    public static final int DEFAULT_INDEX = 0;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.activity_content_container_with_loader;
    }

    @Override
    public final String getAdPlacement() {
        return "categories";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentBackground();

        // A missing extra ends the activity before any fragment or loader is set up.
        final CategoryModel category = getIntent().getParcelableExtra("category");
        if (category == null) {
            finish();
            return;
        }

        clearTitleIcon();

        // The toolbar uses the localized title, while the content-list fragment below receives the
        // raw category.title.
        setTitleText(0, LocalizedString.getLocalized(this, category.title));

        if (Utils.isFreeVersion(getApplicationContext()) && Settings.isShowGoProButtonToolbar(this)) {
            inflateToolbarMenu(R.menu.main);
            setToolbarMenuListener(this);
        }

        loadAdBanner(true);

        final boolean isFeedScreen = category.isFeedScreen();
        final FragmentManager fm = getSupportFragmentManager();
        // If the frame already holds the fragment type this category needs, as after recreation,
        // onCreate returns here and the restored fragment is kept.
        Fragment existFragment = fm.findFragmentById(R.id.content_frame);
        if (isFeedScreen) {
            if (existFragment instanceof FeedFragment) {
                return;
            }
        } else {
            if (existFragment instanceof ContentListFragment) {
                return;
            }
        }

        Fragment f;
        String tag;
        if (isFeedScreen) {
            // The long id is narrowed to int, and feed categories need at least 1 or an
            // IllegalArgumentException is thrown. For id 42 the arguments carry 42 as EXTRA_UID
            // and "42" as extra_hashtag.
            int categoryId = (int) category.id;
            if (categoryId < 1) {
                throw new IllegalArgumentException("categoryId");
            }
            tag = FeedFragment.TAG;
            final Bundle args = new Bundle();
            FeedFragment.FeedType.CATEGORY.saveState(args);
            args.putInt(Intent.EXTRA_UID, categoryId);
            args.putString("legacy_id", category.legacyId);
            args.putString("extra_hashtag", Long.toString(categoryId));
            f = new FeedFragment();
            f.setArguments(args);
        } else {
            int categoryId = (int) category.id;
            tag = ContentListFragment.TAG;

            Bundle args = new Bundle();
            // content_type is a fixed code, content_id the narrowed category id, and news the
            // category's new-item count.
            args.putInt("content_type", 2300000);
            args.putInt("content_id", categoryId);
            args.putInt("news", category.newCount);
            args.putString("legacy_id", category.legacyId);
            args.putString(Intent.EXTRA_TITLE, category.title);
            f = new ContentListFragment();
            f.setArguments(args);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, f, tag);
        // commitAllowingStateLoss does not throw if state is already saved, but the replacement
        // can then be lost on restore.
        transaction.commitAllowingStateLoss();

        // initLoader with id 89230 reuses an existing loader with that id in this activity's
        // LoaderManager, delivering its last result, rather than creating a new one.
        LoaderManager.getInstance(this).initLoader(89230, null, new LoaderManager.LoaderCallbacks<ToolbarTheme>() {
            @Override
            public Loader<ToolbarTheme> onCreateLoader(int id, Bundle args) {
                return new ThemeLoader(getApplicationContext(), (int) category.id);
            }

            @Override
            public void onLoadFinished(Loader<ToolbarTheme> loader, ToolbarTheme data) {
                // Results that arrive after destruction are dropped.
                if (!UtilsCommon.isDestroyed(CategoryActivity.this)) {
                    applyTheme(data);
                }
            }

            @Override
            public void onLoaderReset(Loader<ToolbarTheme> loader) {

            }
        });
    }

    @Override
    public final void updateTitle() {
        showBackIcon();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (UtilsCommon.isDestroyed(this)) return false;
        if (item != null && item.getItemId() == R.id.buy && !UtilsCommon.isDestroyed(this)) {
            // The buy item passes the toolbar placement name to isPlacementBlocked and the click
            // is consumed; other items return false.
            isPlacementBlocked("navbarbut");
            return true;
        }
        return false;
    }

}
