package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionCommentsActivity;

/**
 * Declares no members; all behavior is inherited from CompositionCommentsActivity.
 */
public class CompositionCommentsActivityPortrait extends CompositionCommentsActivity {
}
