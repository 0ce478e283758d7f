package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.PostprocessingActivity;

/**
 * Declares no members; all behavior is inherited from PostprocessingActivity.
 */
public class PostprocessingActivityPortrait extends PostprocessingActivity {
}
