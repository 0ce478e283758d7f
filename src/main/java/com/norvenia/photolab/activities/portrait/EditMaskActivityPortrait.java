package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.EditMaskActivity;

/**
 * Declares no members; all behavior is inherited from EditMaskActivity.
 */
public class EditMaskActivityPortrait extends EditMaskActivity {
}
