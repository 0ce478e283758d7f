package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;

/**
 * Back-key listener for the progress dialog that carries the cancellable flag from its arguments.
 */
class ProgressDialogFragment$1 extends BaseDialogFragment.OnAnalyticsBackKeyListener {
    public final boolean cancellable;

    public ProgressDialogFragment$1(Fragment fragment, boolean cancellable) {
        super(fragment);
        this.cancellable = cancellable;
    }

    // The back key is consumed while the dialog is not cancellable
    @Override
    public final boolean consumeKey() {
        return !cancellable;
    }
}
