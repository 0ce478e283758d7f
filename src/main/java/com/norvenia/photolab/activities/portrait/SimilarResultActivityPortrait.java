package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.SimilarResultActivity;

/**
 * Declares no members; all behavior is inherited from SimilarResultActivity.
 */
public class SimilarResultActivityPortrait extends SimilarResultActivity {
}
