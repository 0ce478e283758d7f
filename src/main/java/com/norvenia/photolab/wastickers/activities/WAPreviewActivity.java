package com.norvenia.photolab.wastickers.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The step after the new stickers' Create: the Stickers tab's request (45444), forwarded to it
 * through the new-stickers screen, is answered with RESULT_OK, which has the tab make the new
 * stickers. It shows nothing of its own.
 */
public class WAPreviewActivity extends Activity {

    public static Intent callingIntent(Context context) {
        return new Intent(context, WAPreviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
