package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ConstructorActivity;

/**
 * Declares no members; all behavior is inherited from ConstructorActivity.
 */
public class ConstructorActivityPortrait extends ConstructorActivity {
}
