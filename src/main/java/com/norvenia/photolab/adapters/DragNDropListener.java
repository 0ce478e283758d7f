package com.norvenia.photolab.adapters;

/**
 * Drag callbacks from ConstructorStepsAdapter. Positions are adapter positions of steps.
 */
public interface DragNDropListener {
    void onItemMoved(int fromPosition, int toPosition);

    void onDragMoveStarted();
}
