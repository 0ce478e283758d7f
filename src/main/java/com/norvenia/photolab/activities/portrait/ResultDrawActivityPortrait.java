/*
 * Portrait-named subclass of ResultDrawActivity that adds no members of its own.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.draw.ResultDrawActivity;

public class ResultDrawActivityPortrait extends ResultDrawActivity {
}
