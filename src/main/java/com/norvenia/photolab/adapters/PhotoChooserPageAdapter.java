/*
 * Supplies the pages of a photo chooser pager: albums at 0, faces at 1 and recent as the last
 * page, with a web search page at 2 only when hasAlbums is true. Without albums there are three
 * pages and recent takes index 2, so there is no web page. The dirty flags decide in
 * getItemPosition which pages the pager rebuilds after a data-set change. Each instantiation is
 * recorded in fragments and reported to instantiateListener. recentFaded hides the recent page by
 * giving it zero width.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.informe.barbify.R;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserPageAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = UtilsCommon.getTag("PhotoChooserPageAdapter");

    public static final int ALBUM_PAGE_INDEX = 0;

    /**
     * Fragments the pager currently holds, keyed by position; instantiateItem adds them and
     * destroyItem removes them.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();
    public final Context context;
    public final boolean hasAlbums;
    public String albumName;
    public final TemplateModel template;
    public String iwsName;
    public String iwsKey;
    public String recommendedName;

    /**
     * When a flag is set, getItemPosition returns POSITION_NONE for the matching page type, so the
     * pager recreates that page on the next notifyDataSetChanged; nothing in this class clears the
     * flags.
     */
    public boolean faceDirty;
    public boolean webDirty;
    public boolean recentDirty;
    public boolean albumDirty;

    public boolean recentFaded;

    public OnInstantiateListener instantiateListener;

    public PhotoChooserPageAdapter(ActivityOrFragment activityOrFragment, TemplateModel template,
                                   boolean hasAlbums, Bundle savedInstanceState,
                                   String iws, String iwsKey) {
        super(activityOrFragment.getSupportFragmentManager());
        this.context = activityOrFragment.requireContext();
        this.hasAlbums = hasAlbums;
        // Only the album name is restored, from the "album_name" key; this class never writes that
        // key.
        this.albumName = savedInstanceState != null ? savedInstanceState.getString("album_name") : null;
        this.iwsName = iws;
        this.iwsKey = iwsKey;
        this.template = template;
    }

    @Override
    public final int getCount() {
        // One extra page when albums exist, and that page is the web page at index 2.
        return this.hasAlbums ? 4 : 3;
    }

    /**
     * The albums page shows albumName ("MAGIC_ALL_NAME" is the whole gallery), the faces page
     * those of recommendedName's filter, and the web page searches iwsKey.
     */
    @NonNull
    @Override
    public final Fragment getItem(int position) {
        // Recent is checked first because its index depends on hasAlbums, and it would otherwise
        // fall into the web page's default branch.
        if (position == getRecentPosition()) {
            return PhotoChooserImageFragment.newInstance(PhotoChooserImageFragment.Type.Recent, null, null);
        }
        switch (position) {
            case ALBUM_PAGE_INDEX:
                return PhotoChooserImageFragment.newInstance(PhotoChooserImageFragment.Type.Album,
                        "MAGIC_ALL_NAME".equals(albumName) ? null : albumName, null);
            case 1:
                return PhotoChooserImageFragment.newInstance(PhotoChooserImageFragment.Type.Face, null, recommendedName);
            default:
                // Reached only for position 2 when hasAlbums is true. The web page gets the
                // template, the iws name and the search key through its arguments bundle.
                PhotoChooserWebFragment fragment = new PhotoChooserWebFragment();
                Bundle args = new Bundle();
                args.putParcelable(TemplateModel.EXTRA, template);
                args.putString("web_tab_iws", iwsName);
                args.putString("web_tab_search_query", iwsKey);
                fragment.setArguments(args);
                return fragment;
        }
    }

    @Override
    public final float getPageWidth(int position) {
        if (getRecentPosition() == position && recentFaded) {
            // A zero width hides the recent page while the page count and every position stay the
            // same.
            return 0.f;//hide element
        }
        return 1f;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The base call returns an existing or restored fragment or creates a new one. Each is
        // recorded and reported, including fragments restored from saved state.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        if (instantiateListener != null) {
            instantiateListener.onInstantiated(fragment, position);
        }
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public final int getItemPosition(Object object) {
        if (object instanceof PhotoChooserWebFragment) {
            return webDirty ? POSITION_NONE : POSITION_UNCHANGED;
        } else if (object instanceof PhotoChooserImageFragment) {
            PhotoChooserImageFragment fragment = (PhotoChooserImageFragment) object;
            // The page type comes from the fragment's field or, when that is still null, from its
            // arguments.
            PhotoChooserImageFragment.Type type = fragment.type == null
                    ? fragment.getArguments().getParcelable(PhotoChooserImageFragment.Type.EXTRA) : fragment.type;

            if (type != null)
                switch (type) {
                    case Recent:
                        return recentDirty ? POSITION_NONE : POSITION_UNCHANGED;
                    case Face:
                        return faceDirty ? POSITION_NONE : POSITION_UNCHANGED;
                    case Album:
                        return albumDirty ? POSITION_NONE : POSITION_UNCHANGED;
                }
        }

        // Any fragment not matched above is reported as gone, so the pager recreates it.
        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String title = null;
        switch (position) {
            case 0:
                String album = this.albumName;
                // An empty name or "MAGIC_ALL_NAME" shows the "all photos" title; any other value
                // is shown as the album name.
                title = TextUtils.isEmpty(album) || "MAGIC_ALL_NAME".equals(album) ?
                        this.context.getString(R.string.photo_chooser_all) : album;
                break;
            case 1:
                // The title switches from the faces string to the recommended string when
                // recommendedName is set.
                title = this.context.getString(TextUtils.isEmpty(this.recommendedName) ?
                        R.string.photo_chooser_faces : R.string.photo_chooser_recommended);
                break;
            case 2:
            case 3:
                // Positions 2 and 3 share this branch because whichever of them is the recent page
                // depends on hasAlbums; the other one is titled from the iws name.
                title = position == getRecentPosition() ? context.getString(R.string.photo_chooser_recent) :
                        Settings.getIwsTitle(context, this.iwsName);
                break;
        }

        return title;
    }

    @NonNull
    public final String getPageName(int position) {
        String name = "";
        switch (position) {
            case 0:
                name = "albums";
                break;
            case 1:
                name = "faces";
                break;
            case 2:
            case 3:
                if (position == getRecentPosition()) {
                    name = "recent";
                } else {
                    name = !TextUtils.isEmpty(iwsName) ? iwsName : "web";
                }
                break;
        }

        return name;
    }

    public final int getRecentPosition() {
        // Recent is always the last page: index 3 of 4 with albums, or index 2 of 3 without.
        return this.hasAlbums ? 3 : 2;
    }

    public interface OnInstantiateListener {
        void onInstantiated(final Fragment fragment, final int pos);
    }
}
