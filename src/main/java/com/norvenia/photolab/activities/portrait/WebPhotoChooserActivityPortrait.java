package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebPhotoChooserActivity;

/**
 * Declares no members; all behavior is inherited from WebPhotoChooserActivity.
 */
public class WebPhotoChooserActivityPortrait extends WebPhotoChooserActivity {
}
