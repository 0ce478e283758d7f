package com.norvenia.photolab.adapters;

/**
 * Drag callbacks from ConstructorStepsAdapter. Positions are adapter positions of steps.
 */
public interface DragNDropListener {
    void onItemMoved(int fromPosition, int toPosition);

    void onDragMoveStarted();

    /**
     * Called after a drag ends, whether or not the item moved. Listeners that keep no drag state
     * ignore it.
     */
    default void onDragFinished() {
    }
}
