package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ResultActivity;

/**
 * Declares no members; all behavior is inherited from ResultActivity.
 */
public class ResultActivityPortrait extends ResultActivity {
}
