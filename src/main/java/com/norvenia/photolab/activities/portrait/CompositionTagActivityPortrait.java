package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionTagActivity;

/**
 * Declares no members; all behavior is inherited from CompositionTagActivity.
 */
public class CompositionTagActivityPortrait extends CompositionTagActivity {
}
