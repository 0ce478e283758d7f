package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ProfileInfoActivity;

/**
 * Declares no members; all behavior is inherited from ProfileInfoActivity.
 */
public class ProfileInfoActivityPortrait extends ProfileInfoActivity {
}
