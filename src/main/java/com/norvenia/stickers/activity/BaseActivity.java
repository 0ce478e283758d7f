/*
 * Common base for the app's activities. In onCreate it calls UtilsCommon.prepareActivity, then
 * caches the real screen size once in the static DisplayDimension fields. It forwards onStart and
 * onStop to the analytics tracker. It also makes the resume, pause and options-menu callbacks
 * final, and the menu callbacks return false, so subclasses cannot add an options menu.
 */
package com.norvenia.stickers.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Base class for activities to define some common behavior. Extend this class instead of AppCompatActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it acts before the framework restores fragments from
        // savedInstanceState.
        UtilsCommon.prepareActivity(this, getIntent(), savedInstanceState);
        super.onCreate(savedInstanceState);

        // cache the real screen size once
        if (!DisplayDimension.initialized
                || DisplayDimension.longSide <= 0
                || DisplayDimension.shortSide <= 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the full display, system bars included.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            int x = displayMetrics.widthPixels;
            int y = displayMetrics.heightPixels;
            DisplayDimension.init(displayMetrics, x, y);

            // The sides do not depend on orientation: 1080x2400 in portrait or 2400x1080 in
            // landscape both give longSide 2400 and shortSide 1080.
            DisplayDimension.longSide = Math.max(x, y);
            DisplayDimension.shortSide = Math.min(x, y);
            DisplayDimension.initialized = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getTracker(this).onStart();
    }

    @Override
    public void onStop() {
        // Tracking stops before super.onStop, mirroring onStart, where it begins after
        // super.onStart.
        AnalyticsHelper.getTracker(this).onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume(){
        super.onResume();
    }

    @Override
    public final void onPause(){
        super.onPause();
    }

    @Override
    @Deprecated()
    public final boolean onCreateOptionsMenu(Menu menu){
        // Returning false means no options menu is shown. Subclasses must use their own toolbar
        // menu instead.
        return false;
    }

    @Override
    @Deprecated()
    public final boolean onOptionsItemSelected(MenuItem item){
        return false;
    }

    @Override
    @Deprecated()
    public final boolean onPrepareOptionsMenu(Menu menu){
        return false;
    }
}
