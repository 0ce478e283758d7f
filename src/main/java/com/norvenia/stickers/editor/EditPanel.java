/*
 * Base class for the editor's bottom panels, hosted as fragments. When a panel's view is first
 * created it takes a snapshot of the collage view into savedChanges through captureState, and it
 * keeps that snapshot across recreation through the instance state. onBackPressed puts the
 * snapshot back into the collage, which drops the edits made in the panel. The static helpers
 * update an EditorToolbar: a root panel hands itself over, while any other panel only sets its
 * title. The collage is looked up in the hosting activity's views, and the plus editor is found by
 * scanning the fragment manager for a PlusEditorProvider.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.fragments.ToolbarFragment;

import java.util.List;

public abstract class EditPanel extends ToolbarFragment {

    /**
     * State arrays passed to setImageState: the checked set selects the checked item of a
     * state-list image, and the empty set clears it so the default item shows.
     */
    public static final int[] checkedStateSet = new int[]{android.R.attr.state_checked},
            uncheckedStateSet = new int[]{};

    /**
     * Collage snapshot that onBackPressed restores. It is null when no collage view was found or
     * the subclass captures nothing. PlusEditor.onLoadFinished replaces it after adding stickers,
     * so those stickers survive a back press.
     */
    public Bundle savedChanges;

    public abstract int getTitleResId();

    public static void setCheckedState(ImageView view, boolean checked) {
        // Passing true merges these states with the view's own drawable state; the invalidate
        // makes the view redraw with the new item.
        view.setImageState(checked ? checkedStateSet : uncheckedStateSet, true);
        view.invalidate();
    }

    public abstract int getLayoutId();

    public static void updateToolbar(EditorToolbar toolbar, Fragment panel) {
        // Fragments that are not EditPanels are ignored, and the toolbar is not refreshed for
        // them. A RootPanel gives the toolbar the whole panel; any other panel only supplies its
        // title resource.
        if (panel instanceof EditPanel) {
            if (panel instanceof RootPanel) {
                toolbar.setPanel((EditPanel) panel);
            } else {
                toolbar.setTitle(((EditPanel) panel).getTitleResId());
            }

            toolbar.refresh();
        }
    }

    @Nullable
    public final PlusEditor getPlusEditor() {
        // The fragment manager is null while the fragment is detached. Otherwise the editor comes
        // from the first fragment, in list order, that implements the provider, and the result is
        // null if there is none.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof PlusEditor.PlusEditorProvider) {
                        return ((PlusEditor.PlusEditorProvider) fragment).getEditor();
                    }
                }
            }
        }

        return null;
    }

    public FragmentTransaction addToTransaction(FragmentTransaction transaction) {
        // Puts the panel on the back stack under its concrete class name, so a back press pops it;
        // EmptyRootPanel overrides this to stay off the stack.
        return transaction.addToBackStack(getClass().getName());
    }

    @Nullable
    public final CollageView getCollageView() {
        Activity activity = getActivity();

        // The whole activity hierarchy is searched, and the view with this id is cast to
        // CollageView; the result is null while detached.
        return activity != null ? (CollageView) activity.findViewById(R.id.collageView) : null;
    }

    @Nullable
    public final StickerDrawable getFocusedSticker() {
        CollageView view = getCollageView();
        return view != null ? view.getFocusedSticker() : null;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onPanelHidden() {
    }

    /**
     * Called by the editor before it pops this panel on a back press (or the toolbar's close
     * icon): the collage goes back to the snapshot taken when the panel opened, so the changes
     * made in the panel are dropped. Leaving through the plus button keeps them.
     */
    public void onBackPressed() {
        final CollageView view = getCollageView();
        // With no snapshot, which happens when captureState returned null, nothing is restored and
        // the changes stay.
        if (view != null && savedChanges != null) {
            view.restoreState(savedChanges);
            view.invalidate();
        }
    }

    @Nullable
    public Bundle captureState() {
        // Stays null when there is no collage view, so that savedChanges is null and a back press
        // keeps the changes.
        Bundle bundle = null;
        StickersImageView view = getCollageView();

        if (view != null) {
            bundle = new Bundle();
            view.saveState(bundle);
        }

        return bundle;
    }

    public final void showPanel(final ViewGroup destination, final FrameLayout content) {
        // A missing view makes the call a silent no-op.
        if (destination == null || content == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // This 200 ms in-from-bottom animation is set on content, so it plays when content is laid
        // out inside destination.
        final Animation anim = AnimationUtils.makeInChildBottomAnimation(activity);
        anim.setDuration(200);

        content.setAnimation(anim);

        // Old children are removed so that destination holds only this content. content must not
        // already have a parent, because addView rejects a view that has one.
        destination.removeAllViews();
        destination.setVisibility(View.VISIBLE);
        destination.addView(content);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(getLayoutId(), container, false);

        // After recreation, the collage already contains the panel's edits. The first snapshot is
        // therefore reused, and a new capture is taken only on fresh creation.
        if (savedInstanceState != null) {
            savedChanges = savedInstanceState.getBundle("savedChanges");
        } else {
            savedChanges = captureState();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value can be null; getBundle then returns null on restore, and back presses keep the
        // changes.
        outState.putBundle("savedChanges", savedChanges);
    }

    /**
     * NO_OP serves hosts that have no toolbar.
     */
    public interface EditorToolbar {
        EditorToolbar NO_OP = new NoOpEditorToolbar();

        void refresh();

        void setTitle(int resId);

        void setPanel(EditPanel panel);
    }
}
