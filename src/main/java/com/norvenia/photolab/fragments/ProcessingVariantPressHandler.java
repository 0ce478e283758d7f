package com.norvenia.photolab.fragments;

import com.norvenia.photolab.adapters.OnItemClickListener;

/**
 * Base of the variant list's click and press handler. It keeps the dialog as outer, so the
 * delayed completion step can deliver the checked variants through the handler it is given.
 */
public abstract class ProcessingVariantPressHandler implements OnItemClickListener.OnItemLongUnpressedListener {

    public final ProcessingVariantDialogFragment outer;

    public ProcessingVariantPressHandler(ProcessingVariantDialogFragment outer) {
        this.outer = outer;
    }
}
