package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CropNRotateActivity;

/**
 * Declares no members; all behavior is inherited from CropNRotateActivity.
 */
public class CropNRotateActivityPortrait extends CropNRotateActivity {
}
