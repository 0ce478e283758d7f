package com.norvenia.photolab.adapters;

/**
 * A list item that can be shown disabled; clicks on a disabled item are ignored.
 */
public interface Enabled {

    boolean isEnabled();
}
