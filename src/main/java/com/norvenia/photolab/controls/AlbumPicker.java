/*
 * Builds a full-width, focusable popup that lists photo albums for the photo chooser and reports
 * the choice through Callback. The fragment's view model feeds the list through a LiveData
 * observer bound to the fragment's lifecycle, and PhotoChooserAlbumAdapter renders it. A tap on a
 * row picks either the Google Photos entry or a regular album, then dismisses the popup, and every
 * dismissal reports visibility false. The constructor builds the popup but does not show it.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.controls.recycler.ExtendedRecyclerView;
import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;

public class AlbumPicker {
    public static final int DEFAULT_ALBUM_INDEX = 0;
    public final PhotoChooserPagerFragment fragment;
    public final AlbumPicker.Callback callback;
    public final ViewGroup container;
    public PopupWindow popupWindow;
    public ExtendedRecyclerView recyclerView;
    public PhotoChooserAlbumAdapter albumAdapter;
    public Runnable adapterRunnable;

    static {
        UtilsCommon.getTag("AlbumPicker");
    }

    public interface Callback {
        void onAlbumPicked(int count, String albumName);
        void onGooglePhotosPicked();
        void onPickerVisibilityChanged(boolean visible);
    }

    public AlbumPicker(PhotoChooserPagerFragment fragment, TabLayout container, Callback callback) {
        this.fragment = fragment;
        this.container = container;
        this.callback = callback;

        Context context = fragment.requireContext();
        // The container is passed only to supply layout params; attachToRoot is false, so the view
        // is not added to the tab layout.
        final View v = LayoutInflater.from(context).inflate(R.layout.photo_chooser_album_list, container, false);
        BaseDialogFragment.OnAnalyticsBackKeyListener backKeyListener =
                new BaseDialogFragment.OnAnalyticsBackKeyListener(fragment, "album_picker");
        final ExtendedRecyclerView list = v.findViewById(android.R.id.list);
        // Keys that reach the focused list before the IME go to the analytics back-key listener
        // tagged "album_picker".
        list.setOnDispatchKeyEventPreImeListener((v1, keyCode, event) -> backKeyListener.onKey(null, keyCode, event));
        final View cancel = v.findViewById(android.R.id.button1);
        if (cancel != null) {
            // The lambda reads popupWindow at click time, by which point the constructor has
            // assigned it.
            cancel.setOnClickListener(v1 -> popupWindow.dismiss());
        }
        recyclerView = list;

        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof BaseActivity) {
            // Shares the activity-wide pool so row views can be reused across the activity's
            // recycler views.
            RecyclerView.RecycledViewPool recycledViewPool = ((BaseActivity) activity).getRecycledViewPool();
            recyclerView.setRecycledViewPool(recycledViewPool);
        }
        albumAdapter = new PhotoChooserAlbumAdapter(fragment, (holder, view) -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION occurs when the row was removed or the adapter changed before the next
            // layout; such taps are ignored.
            if (RecyclerView.NO_POSITION == position) return;
            AlbumData item = (AlbumData) albumAdapter.getItem(position);
            if (item == null) return;
            if (item.isGooglePhotosAlbum) {
                callback.onGooglePhotosPicked();
            } else {
                // The "MAGIC_ALL_NAME" sentinel reaches the callback as a null album name; any
                // other name is passed unchanged.
                callback.onAlbumPicked(item.count, "MAGIC_ALL_NAME".equals(item.albumName) ? null : item.albumName);
            }
            popupWindow.dismiss();
        });

        albumAdapter.pendingCallback = adapterRunnable;

        PhotoChooserViewModel viewModel = fragment.getViewModel();
        // Each emitted array goes to the adapter's diffSetter, so the list tracks the view model
        // while the fragment is alive.
        viewModel.getAlbums().observe(fragment, (Observer<AlbumData[]>) albums -> albumAdapter.diffSetter.submit(albums));

        recyclerView.setAdapter(albumAdapter);

        // The final true makes the popup focusable, so it receives key events such as back.
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.expandable_animation);
        // Fires for a row tap, the cancel button and any other dismissal alike.
        popupWindow.setOnDismissListener(() -> callback.onPickerVisibilityChanged(false));
    }
}
