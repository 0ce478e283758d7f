/*
 * Dialog that lists the current style's variants in a two-column grid. onCreateDialog builds the
 * grid and adapter, fills them from the view model's current variant list, then applies the
 * selected variant as a separate diff. onVariantsChanged swaps in a new variant list through
 * DiffUtil, or reports an error and closes the dialog. onResume sets the window width to a share
 * of the screen.
 */
package com.norvenia.photolab.doll;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.GridSpacingItemDecoration;
import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import unnamed.MultiCallback2;

public class DollStyleVariantsFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("DollStyleVariantsFragment");

    public DollStyleVariantGroupAdapter variantAdapter;
    public GroupRecyclerViewAdapter groupAdapter;
    public RecyclerView recyclerView;

    public final void onVariantsChanged(DollResourcesState<List<DollStyleResources>> res) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // variantAdapter is null until onCreateDialog has run, and res is null while the view
        // model has not yet published a variant list.
        if (variantAdapter == null || res == null) {
            return;
        }

        // Online, the error is logged and shown as a localized message; offline, a no-connection
        // toast is shown instead. Either way the dialog closes, with state loss allowed because
        // this may run after state has been saved.
        if (res.error != null) {
            FragmentActivity activity = requireActivity();
            if (UtilsCommon.isOnline(activity)) {
                ErrorLocalization.logAndShowError(activity, TAG, res.error);
            } else {
                Utils.showToast(activity, R.string.no_connection, ToastType.ERROR);
            }
            dismissAllowingStateLoss();
            return;
        }

        List<DollStyleResources> old = variantAdapter.resources;
        variantAdapter.resources = res.data;

        // The selected id is passed as both old and new, so this diff reflects only changes to the
        // list content.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DollStyleVariantGroupAdapter.DiffUtilCallback(old, //oldList
                variantAdapter.resources, //newList
                variantAdapter.selectedVariantId, //oldSelectedId
                variantAdapter.selectedVariantId));

        diffResult.dispatchUpdatesTo(variantAdapter.updateCallback);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DollActivity activity = (DollActivity) requireActivity();
        DollViewModel viewModel = activity.viewModel;

        View view = activity.getLayoutInflater().inflate(R.layout.doll_style_var_list, null, false);

        recyclerView = view.findViewById(android.R.id.list);

        // The grid starts at two columns; the spacing decoration below also assumes two columns,
        // with 2dp gaps.
        int minimalSpanCount = 2;

        GridLayoutManager manager = new FullSpanGridLayoutManager(activity,
                minimalSpanCount);

        recyclerView.setLayoutManager(manager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        {
            int sp = UtilsCommon.dpToPx(2);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, sp, 0, false));
        }

        ArrayList<GroupAdapter> groups = new ArrayList<>(1);
        variantAdapter = new DollStyleVariantGroupAdapter(activity,
                new MultiCallback2(this, 11, activity, viewModel));
        groups.add(variantAdapter);

        groupAdapter = new GroupRecyclerViewAdapter(TAG, groups);
        recyclerView.setAdapter(groupAdapter);

        // This is the initial fill. If the view model holds no value yet, onVariantsChanged
        // returns early and the grid stays empty.
        onVariantsChanged(viewModel.variantResources.getValue());

        // selectedVariant must already be set by the view model; a null value would throw at the
        // comparison below.
        Settings.Doll.StyleVariant current = viewModel.selectedVariant;

        // The selection is applied after the list fill, so the diff compares the list with itself
        // and rebinds only the previously and newly selected items.
        if (variantAdapter.selectedVariantId != current.id) {
            int oldSelectedId = variantAdapter.selectedVariantId;
            variantAdapter.selectedVariantId = current.id;
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DollStyleVariantGroupAdapter.DiffUtilCallback(variantAdapter.resources, //oldList
                    variantAdapter.resources, //newList
                    oldSelectedId, //oldSelectedId
                    variantAdapter.selectedVariantId));

            diffResult.dispatchUpdatesTo(variantAdapter.updateCallback);
        }

        return new MaterialAlertDialogBuilder(activity, R.style.Theme_Stckr_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(view).create();
    }

    @Override
    public final void onResume() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The width is 90% of the screen, capped at 516dp. For example, a 1080px-wide
                // screen gives 972px, and the smaller of that and the 516dp pixel value is used;
                // the height wraps the content.
                int maxWidth = UtilsCommon.dpToPx(516);
                int minWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
                window.setLayout(Math.min(minWidth, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        super.onResume();
    }
}
