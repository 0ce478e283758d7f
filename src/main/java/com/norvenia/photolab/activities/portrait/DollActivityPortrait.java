/*
 * Portrait-named subclass of DollActivity that adds no members of its own.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.doll.DollActivity;

public class DollActivityPortrait extends DollActivity {
}
