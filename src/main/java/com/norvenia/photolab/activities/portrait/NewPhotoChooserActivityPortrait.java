package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;

/**
 * Declares no members; all behavior is inherited from NewPhotoChooserActivity.
 */
public class NewPhotoChooserActivityPortrait extends NewPhotoChooserActivity {
}
