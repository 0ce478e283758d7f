/*
 * Contract for list views that build a DiffUtil callback for new data of type T, apply the
 * computed diff and report whether more data can be loaded.
 */
package com.norvenia.photolab.loaders;

import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.adapters.ComputingLayout;

public interface DataLoading<T> extends ComputingLayout {
    DiffUtil.Callback createDiffCallback(T t);

    void applyDiffResult(T t, DiffUtil.DiffResult diffResult);

    boolean canLoadMore();
}
