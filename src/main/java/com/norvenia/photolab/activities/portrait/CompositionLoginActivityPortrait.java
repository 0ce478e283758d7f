package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionLoginActivity;

/**
 * Declares no members; all behavior is inherited from CompositionLoginActivity.
 */
public class CompositionLoginActivityPortrait extends CompositionLoginActivity {
}
