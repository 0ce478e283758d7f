package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionRepostsActivity;

/**
 * Declares no members; all behavior is inherited from CompositionRepostsActivity.
 */
public class CompositionRepostsActivityPortrait extends CompositionRepostsActivity {
}
