/*
 * Manages the add button's list of actions, the undo popup and the opacity tool popup over the
 * collage. Up to four action buttons, each with a label, are tied by position to the entries of
 * actions. A click hands a proxy view carrying the action's item id to the host listener, then
 * closes the list. Opening and closing animate the plus icon's drawable level between 10000 and
 * 8750 and show or hide the buttons and labels, and areActionsVisible reads the first label.
 * modePopup holds at most one tool popup, which hideModePopups clears before a new one is shown.
 */
package com.norvenia.stickers.editor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class Popups {
    public final View anchor;
    public final PlusControl plusControl;
    public final StickersImageView imageView;
    public final FloatingActionButton[] actionButtons;
    public final TextView[] actionLabels;
    /**
     * This is true only after showActions(true). It is false after hideActions, after
     * applySingleAction, and after a restored list opened with false.
     */
    public boolean actionsVisible;
    public UndoPopup undoPopup;
    /**
     * Entry i drives button i; entries past the fourth have no button, and a null entry makes a
     * click forward the tapped button itself.
     */
    public final ArrayList<EditorAction> actions = new ArrayList<>();
    /**
     * A detached view whose id is set to the tapped action's item id, so the host listener can
     * dispatch on getId().
     */
    public final View actionProxy;
    /**
     * The tool popup of the editor mode (opacity), if one is showing.
     */
    public PopupWindow modePopup;

    public final Context context;

    public Popups(final FragmentActivity context, final View anchor, final View.OnClickListener listener) {
        this.context = context;
        this.anchor = anchor;

        actionProxy = new View(context);

        imageView = anchor.findViewById(R.id.collageView);
        plusControl = anchor.findViewById(R.id.add);

        // The order of these ids sets the index mapping between buttons, labels and actions.
        actionButtons = new FloatingActionButton[]{
                anchor.findViewById(R.id.add_action1),
                anchor.findViewById(R.id.add_action2),
                anchor.findViewById(R.id.add_action3),
                anchor.findViewById(R.id.add_action4)
        };

        actionLabels = new TextView[]{
                anchor.findViewById(R.id.add_action1_label),
                anchor.findViewById(R.id.add_action2_label),
                anchor.findViewById(R.id.add_action3_label),
                anchor.findViewById(R.id.add_action4_label)
        };

        final View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Double clicks are dropped before anything runs, so the list stays open.
                if (UtilsCommon.isDoubleClick(v)) {
                    return;
                }

                View view = v;

                for (int i = 0; i < actionButtons.length; i++) {
                    if (actionButtons[i] == v) {
                        if (i < actions.size()) {
                            final EditorAction action = actions.get(i);
                            if (action != null) {
                                actionProxy.setId(action.itemId);
                                view = actionProxy;
                                break;
                            }
                        }
                    }
                }

                // The listener gets the proxy for a bound action, and otherwise the tapped button.
                listener.onClick(view);

                hideActions();
            }
        };

        for (FloatingActionButton button : actionButtons) {
            button.setOnClickListener(l);
        }
    }

    public final void hideActions() {

        actionsVisible = false;

        // Over 200 ms the drawable level goes from 8750 to 10000, which is the reverse of
        // showActions.
        final ValueAnimator animator = ValueAnimator.ofInt(8750, 10000);
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (plusControl != null && animation != null) {
                    final Integer value = (Integer) animation.getAnimatedValue();
                    plusControl.setImageLevel(value);
                }
            }
        });
        animator.start();

        // Only the first min(4, actions.size()) buttons are touched; with two actions, buttons
        // three and four are left as they were.
        for (int i = 0; i < Math.min(actionButtons.length, actions.size()); i++) {
            actionButtons[i].hide();
            actionLabels[i].setVisibility(View.GONE);
        }
    }


    @SuppressLint("RtlHardcoded")
    public final void showActions(final boolean clicked) {
        if (context == null || plusControl == null) {
            return;
        }

        // With clicked false, as on restore, the list shows but actionsVisible stays false.
        actionsVisible = clicked;

        final ValueAnimator animator = ValueAnimator.ofInt(10000, 8750);
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (plusControl != null && animation != null) {
                    final Integer value = (Integer) animation.getAnimatedValue();
                    plusControl.setImageLevel(value);
                }
            }
        });
        animator.start();

        for (int i = 0; i < Math.min(actionButtons.length, actions.size()); i++) {
            actionButtons[i].show();
        }

        // The labels appear in a posted runnable after the buttons' show calls, so
        // areActionsVisible turns true only once that runnable has run.
        final Runnable showLabels = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < Math.min(actionLabels.length, actions.size()); i++) {
                    actionLabels[i].setVisibility(View.VISIBLE);
                }
            }
        };

        anchor.post(showLabels);
    }

    public final void showHint() {
        popups:
        {
            // Does nothing when there is no plus button or the list is already open.
            if (plusControl == null || areActionsVisible()) {
                break popups;
            }
            showActions(true);
            // After 4 s, if the list is still open, it is closed and the plus button's long-click
            // handling runs.
            plusControl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (areActionsVisible()) {
                        hideActions();
                        plusControl.performLongClick();
                    }
                }
            }, 4000);
        }
    }

    /**
     * The only action when exactly one is set. The plus button then performs it directly, with
     * its icon, instead of opening the list.
     */
    public final EditorAction singleAction() {
        // Returns null for zero actions or for two or more.
        return actions.size() == 1 ? actions.get(0) : null;
    }

    /**
     * Switches to single-action mode: the action buttons are hidden and the plus button takes
     * the action's icon and description from its icon provider.
     */
    public final void applySingleAction() {
        // All four buttons and labels are hidden with GONE, whatever the number of actions.
        for (int i = 0; i < actionButtons.length; i++) {
            actionButtons[i].setVisibility(View.GONE);
            actionLabels[i].setVisibility(View.GONE);
        }
        actionsVisible = false;
        if (plusControl != null) {
            // The plus icon is set to its closed level before the provider applies the action's
            // icon.
            plusControl.setImageLevel(10000);
            final PlusControl.FabIconProvider iconProvider = plusControl.iconProvider;
            if (iconProvider != null) {
                iconProvider.applyIcon(plusControl.resSetter);
            }
        }
    }

    /**
     * Shows an opacity slider at the bottom of the editor, set to the focused sticker's alpha.
     * Moving it changes the alpha of whichever sticker has the focus.
     */
    public final void showOpacityPopup() {
        // Any tool popup already showing is dismissed first, so only one exists at a time.
        hideModePopups();
        final StickerDrawable focused = imageView.getFocusedSticker();
        final OpacityPicker picker = new OpacityPicker(context);
        // 0xFF, fully opaque, is used when no sticker has the focus.
        picker.setAlpha(focused != null ? focused.paint.getAlpha() : 0xFF);
        picker.setOnColorChangeListener(new OpacityPicker.OnOpacityChangedListener() {
            @Override
            public void onOpacityChanged(int alpha) {
                // The focused sticker is looked up on every change, so after a focus change the
                // slider acts on the newly focused sticker.
                final StickerDrawable sticker = imageView.getFocusedSticker();
                if (sticker != null) {
                    sticker.setAlpha(alpha);
                    imageView.invalidate();
                }
            }
        });
        // The popup is not focusable and does not close on outside touches; only hideModePopups
        // dismisses it.
        final PopupWindow popup = new PopupWindow(picker, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);
        modePopup = popup;
        // The popup is shown only if it is still the current modePopup when the post runs; one
        // dismissed or replaced in the meantime is never shown.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // The anchor must be attached before a popup can be shown over it.
                if (modePopup == popup && anchor.getWindowToken() != null) {
                    popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                }
            }
        });
    }

    /**
     * The editor has no perspective tool of its own: the mode only closes the other tool popups.
     */
    public final void showPerspectivePopup() {
        hideModePopups();
    }

    public final void hideModePopups() {
        final PopupWindow popup = modePopup;
        // Clearing the field before dismissing makes a pending show see that its popup is no
        // longer current.
        modePopup = null;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public final boolean areActionsVisible() {
        // Only the first label is checked. showActions' posted runnable makes it visible;
        // hideActions and applySingleAction set it to GONE.
        return actionLabels[0].getVisibility() == View.VISIBLE;
    }

    public final void showUndo(final Bundle state) {
        // Created once, on first use, and reused for later undos.
        if (undoPopup == null) {
            undoPopup = new UndoPopup(imageView);
        }

        // A missing state or missing text shows an empty message.
        final String text = state != null ? state.getString("text") : null;

        // Undo rebuilds the sticker from the saved state bundle, adds it and gives it the focus.
        // For an image sticker with a sticker URI, it also reports an analytics event with the
        // URI's host and last path segment.
        undoPopup.show((text != null ? text : ""), new UndoPopup.Undoable(state) {
            @Override
            public void undo() {
                final StickerDrawable drawable = StickerDrawable.create(imageView.context, state,
                        imageView.imageLoader);
                imageView.addSticker(drawable, false);
                imageView.setFocusedSticker(drawable, false);
                imageView.invalidate();
                if (drawable instanceof ImageStickerDrawable) {
                    Uri uri = ((ImageStickerDrawable) drawable).imageUri;
                    if (UriHelper.isStickerUri(uri)) {
                        final Context context2 = context;
                        final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(context2);
                        final EventParams.Builder builder = EventParams.newBuilder();
                        builder.putString("host", uri.getHost());
                        builder.putString("lastPathSegment", uri.getLastPathSegment());
                        tracker.trackEvent(context2, "sticker_false_removal", builder.build());
                    }
                }
            }
        });
    }
}
