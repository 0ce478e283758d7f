/*
 * Portrait-named subclass of ShareDrawTransitionActivity that adds no members of its own.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;

public class ShareDrawTransitionActivityPortrait extends ShareDrawTransitionActivity {
}
