/*
 * Bottom sheet that offers share and copy-link actions for a single link, carrying a menu name and
 * a screen name for analytics. The static show dismisses any sheet already under the same tag,
 * packs the three strings into arguments and shows a new instance. onCreateDialog copies those
 * arguments into fields, or dismisses at once when the link is empty. Clicks and cancel each log a
 * menu-item event only when the link, menu name and screen name are all non-empty, and a click
 * then dismisses the sheet. The dialog opens expanded and, from API 27, tints the navigation bar
 * with an elevated surface color.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.elevation.SurfaceColors;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag("ShareBottomSheetDialogFragment");

    public static ShareBottomSheetDialogFragment show(FragmentManager fm, String link, String menuName, String screenName) {
        // Keeps at most one sheet. An existing one under TAG is dismissed while allowing state
        // loss, so this still works after state has been saved.
        Fragment instance = fm.findFragmentByTag(TAG);
        if (instance instanceof ShareBottomSheetDialogFragment)
            ((ShareBottomSheetDialogFragment) instance).dismissAllowingStateLoss();

        ShareBottomSheetDialogFragment sf = new ShareBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putString("menu_name", menuName);
        args.putString("screen_name", screenName);

        sf.setArguments(args);
        Utils.showDialogFragment(fm, sf, TAG);
        return sf;
    }

    public String link;
    public String menuName;
    public String screenName;

    /**
     * Nothing is logged if any of the three fields is empty. That includes the case where
     * onCreateDialog bailed out and left them null.
     */
    public final void trackAction(String result) {
        if (!UtilsCommon.isDead(this)
                && !TextUtils.isEmpty(screenName)
                && !TextUtils.isEmpty(menuName)
                && !TextUtils.isEmpty(link)) {
            AnalyticsEvent.logMenuItemTapped(getContext(), result, menuName, screenName, link, null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A cancel, such as a tap outside the sheet, is logged as "cancel" after the superclass
        // has handled it.
        trackAction("cancel");
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // With an empty link no action runs and nothing is logged, and an unknown view id does
        // nothing. Either way the sheet still dismisses.
        if (!TextUtils.isEmpty(link)) {
            int id = view.getId();
            if (id == R.id.share) {
                trackAction("share");
                Utils.shareText(getActivity(), link);
            } else if (id == R.id.copy_link) {
                trackAction("copy_url");
                Utils.copyLink(getActivity(), link);
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a fixed boolean into the saved state before the superclass saves its own. This
        // class never reads it back.
        outState.putBoolean("evernote_stub_key", true);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_menu, container, false);

        // Both rows route to onClick, which tells them apart by view id.
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.copy_link).setOnClickListener(this);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are set by show, which always supplies the link, menu and screen entries.
        Bundle args = getArguments();
        String link = args.getString("link");
        // A dialog must still be returned after dismissing, so the plain superclass dialog is
        // built. The fields stay null, so trackAction logs nothing.
        if (TextUtils.isEmpty(link)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        this.link = link;
        this.menuName = args.getString("menu_name");
        this.screenName = args.getString("screen_name");

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));

        ((BottomSheetDialog) dialog).setOnShowListener(dialog1 -> {
            try {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog1).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet)
                            .setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        Window window = dialog.getWindow();
        final int navbarColor = SurfaceColors.SURFACE_3.getColor(requireContext());
        // The color is applied only from API 27 (O_MR1). Below that the window keeps its default
        // navigation bar color.
        final boolean lightNavBarSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
        if (lightNavBarSupported && window != null) {
            window.setNavigationBarColor(navbarColor);
        }

        return dialog;
    }
}
