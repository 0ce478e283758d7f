package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.UserProfileActivity;

/**
 * Declares no members; all behavior is inherited from UserProfileActivity.
 */
public class UserProfileActivityPortrait extends UserProfileActivity {
}
