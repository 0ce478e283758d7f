/*
 * Holds one shared default StubModel built from fixed values, including the array {"celebs"}.
 */
package com.norvenia.kbd.activities;

import com.norvenia.photolab.models.StubModel;

public class KbdResultActivity {

    public static final StubModel defaultStub = new StubModel(-1L
            , null, 1, StubModel.NO_ASP, true
            , new String[]{"celebs"}, false, null);

}
