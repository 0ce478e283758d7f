package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionPostActivity;

/**
 * Declares no members; all behavior is inherited from CompositionPostActivity.
 */
public class CompositionPostActivityPortrait extends CompositionPostActivity {
}
