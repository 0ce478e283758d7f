/*
 * Shows a dialog that offers a hashtag to copy and a button that launches a prepared share intent
 * aimed at Instagram. onCreateView reads the intent, hashtag, template id and display options from
 * the arguments into fields. When a chooser is requested, it narrows the share to Instagram's
 * activities: it pins the intent to a single match, or shows a horizontal list when there are
 * several. Clicks route through onClick, where close cancels, copy puts the hashtag on the
 * clipboard and the share button calls shareViaIntent. The optional Callback hears onSuccess after
 * a launch, and cancel on close, dialog cancel or a failed launch.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareToInstagramDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag("ShareToInstagramDialogFragment");

    /**
     * Comes from the EXTRA_INTENT argument in onCreateView, where the single-match chooser case
     * also pins it to one activity.
     */
    public Intent intent;
    /**
     * Shown in the edit view and copied; falls back to the configured share tag when the argument
     * is null or empty.
     */
    public String hashtag;
    /**
     * Sent, after formatLegacyId, as the only parameter of the share analytics event.
     */
    public String templateLegacyId;
    /**
     * Optional, and every use is null-checked; it is not read from the arguments, so the caller
     * sets it directly.
     */
    public ShareToInstagramDialogFragment.Callback callback;
    /**
     * Created only when the chooser finds more than one matching Instagram activity.
     */
    public ShareAppsAdapter shareAdapter;

    /**
     * Logs the share event before starting the activity, so the event is recorded even if the
     * launch fails. A successful start reports onSuccess. Any Throwable is recorded as a crash,
     * shown as a localized error and reported as cancel. The dialog is dismissed in both cases,
     * allowing state loss so a late call does not throw.
     */
    public final void shareViaIntent(Intent intent) {
        Context context = requireContext();
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.add("templateLegacyId", AnalyticsEvent.formatLegacyId(templateLegacyId));
        manager.logEvent("share_to_instagram", builder.build(), false);
        try {
            startActivity(intent);
            if (null != callback) {
                callback.onSuccess();
            }
        } catch (Throwable ex) {
            AnalyticsUtils.recordCrash(getContext(), null, ex);
            ex.printStackTrace();
            ErrorLocalization.logAndShowError(context, TAG, ex);
            if (null != callback) {
                callback.cancel();
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (null != callback) {
            callback.cancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks once the fragment is no longer alive, and ignores a null view.
        if (UtilsCommon.isDead(this) || v == null) {
            return;
        }

        // Close counts as a cancel and dismisses the dialog explicitly.
        if(v.getId() == android.R.id.closeButton) {
            if (null != callback) {
                callback.cancel();
            }
            dismissAllowingStateLoss();
        } else if(v.getId() == android.R.id.copy) {
            Activity activity = requireActivity();
            try {
                // Copies the hashtag as plain text labelled hashtag, then hides the copy view so
                // the copy can be done once while the dialog stays open.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("hashtag", hashtag);
                clipboard.setPrimaryClip(clip);
                v.setVisibility(View.GONE);
            } catch (Throwable t) {
                t.printStackTrace();
                // Prefers the localized message and falls back to the raw one; when both are null
                // no toast is shown.
                String localizedMessage = t.getLocalizedMessage();
                if (localizedMessage == null) {
                    localizedMessage = t.getMessage();
                }
                if (localizedMessage != null) {
                    Utils.showToastText(activity, localizedMessage, ToastType.ERROR);
                }
            }
        } else if(v.getId() == android.R.id.button1) {
            // Share button; in the single-match chooser case the intent already targets that one
            // activity.
            shareViaIntent(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a no-title style with the share dialog theme in onCreate, so it applies before
        // onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Photo_Styled_DialogInstShare);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back key presses go through OnAnalyticsBackKeyListener bound to this fragment.
        dialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this));
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_to_instagramm, container, false);

        Bundle arguments = getArguments();
        // Without arguments or EXTRA_INTENT, the bare layout is returned before any click listener
        // is attached, so none of the buttons respond and the fields stay unset.
        if (arguments == null || !arguments.containsKey(Intent.EXTRA_INTENT)) {
            return view;
        }

        // The host must be a ToolbarActivity or the cast throws; its recycled view pool is shared
        // with the app list below.
        BaseActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        Resources resources = context.getResources();
        intent = arguments.getParcelable(Intent.EXTRA_INTENT);
        templateLegacyId = arguments.getString("template_legacy_id");
        hashtag = arguments.getString("hashtag");
        if (TextUtils.isEmpty(hashtag)) {
            hashtag = Settings.getShareIgTag(context);
        }
        boolean chooser = arguments.getBoolean("show_chooser");
        String customTitle = arguments.getString("custom_title");
        String customText = arguments.getString("custom_text");

        // Title and extra text are replaced only when non-empty, and the extra text view is made
        // visible only in that case.
        if (!TextUtils.isEmpty(customTitle)) {
            TextView textView = view.findViewById(android.R.id.title);
            textView.setText(customTitle);
        }
        if (!TextUtils.isEmpty(customText)) {
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(customText);
            textView.setVisibility(View.VISIBLE);
        }

        // Builds a rounded Material background with elevation overlay, using the alert dialog
        // elevation and corner size.
        MaterialShapeDrawable background = MaterialShapeDrawable.createWithElevationOverlay(context,
                resources.getDimension(R.dimen.m3_alert_dialog_elevation));
        background.setCornerSize(resources.getDimension(R.dimen.m3_alert_dialog_corner_size));
        view.findViewById(R.id.bgContainer).setBackground(background);

        View closeView = view.findViewById(android.R.id.closeButton);
        closeView.setOnClickListener(this);

        TextView hashView = view.findViewById(android.R.id.edit);
        hashView.setText(hashtag);

        View copyView = view.findViewById(android.R.id.copy);
        copyView.setOnClickListener(this);

        Button button1 = view.findViewById(android.R.id.button1);
        button1.setOnClickListener(this);

        if (chooser) {
            // A copy is queried so the real intent keeps its target until the match count is
            // known; setting Instagram's package and clearing the component lists only its
            // activities that accept this intent.
            Intent directIntent = new Intent(intent);
            directIntent.setPackage("com.instagram.android");
            directIntent.setComponent(null);
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(directIntent, 0);

            // With no match, the button keeps the intent exactly as passed in.
            if (UtilsCommon.isEmpty(apps)) {
                // No Instagram activity found, keep the default button
            } else if (apps.size() == 1) {
                // With exactly one match, the real intent is pinned to that activity's package and
                // class name.
                ResolveInfo app = apps.get(0);
                intent.setClassName(AppShareItem.getPackageNameOrNull(app), app.activityInfo.name);
            } else {
                // With several matches, a horizontal list replaces the button, holding one
                // IMAGE-kind AppShareItem per resolved activity; three matches give three items.
                button1.setVisibility(View.GONE);
                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
                shareAdapter = new ShareAppsAdapter(new FragmentListener(this, 16), this, false);
                shareAdapter.itemWidth = context.getResources().getDimensionPixelSize(R.dimen.share_dialog_list_item_width);
                List<AppShareItem> appItems = new ArrayList<>(apps.size());
                for (ResolveInfo app : apps) {
                    AppShareItem item1 = new AppShareItem(null, ProcessingResultEvent.Kind.IMAGE, app);
                    appItems.add(item1);
                }
                shareAdapter.setItems(appItems);
                // The share adapter is the only group in the wrapping GroupRecyclerViewAdapter.
                GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(TAG, Collections.singletonList(shareAdapter));
                recyclerView.setAdapter(adapter);
            }
        }

        return view;
    }

    /**
     * Outcome listener: onSuccess after the intent starts, cancel after close, dialog cancel or a
     * failed launch.
     */
    public interface Callback {
        void onSuccess();
        void cancel();
    }
}
