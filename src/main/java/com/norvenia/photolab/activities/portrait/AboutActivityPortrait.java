package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.AboutActivity;

/**
 * Declares no members; all behavior is inherited from AboutActivity.
 */
public class AboutActivityPortrait extends AboutActivity {
}
