package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CategoryActivity;

/**
 * Declares no members; all behavior is inherited from CategoryActivity.
 */
public class CategoryActivityPortrait extends CategoryActivity {
}
