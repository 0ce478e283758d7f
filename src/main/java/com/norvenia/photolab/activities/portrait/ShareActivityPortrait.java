package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ShareActivity;

/**
 * Declares no members; all behavior is inherited from ShareActivity.
 */
public class ShareActivityPortrait extends ShareActivity {
}
