/*
 * Checks HistoryFragment on page 2 of the home screen's pager, first in its empty state and then
 * after one effect's chooser has been opened. Two MainActivity instances are built, one before the
 * effect is used and one after, so the second reads the history afresh. history() finds the
 * fragment anywhere in the fragment tree, and emptyShown() searches the view tree for a visible
 * empty view.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.TemplateModel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An effect the user has used shows in the config's History tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    @Test
    public void usedEffectShowsInHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // before any effect is used, History shows its empty state: the picture with its text
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        ((ViewPager) first.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The fragment and its view exist only once the pager has created the page, so the test
        // polls for both.
        assertTrue("history opened", TestHost.idleUntil(() -> history(first.getSupportFragmentManager()) != null
                && history(first.getSupportFragmentManager()).getView() != null));
        TestHost.idle(10);
        TextView empty = history(first.getSupportFragmentManager()).requireView().findViewById(R.id.empty);
        // Index 1 of getCompoundDrawables is the top drawable, so the picture must sit above the
        // text.
        assertTrue("empty state shown", empty.isShown() && empty.getCompoundDrawables()[1] != null);
        assertEquals("Photos you make with Photo Lab show up here.", empty.getText().toString());

        // The effect prepared here is the one the list must later show as "Invert".
        TemplateModel template = TestHost.effect(app, 1);
        // the user opens the effect's photo chooser, which records the effect in the history
        Intent chooser = NewPhotoChooserActivity.newIntent(app, template);
        // The concrete class is taken from the intent's component, because newIntent chooses it;
        // setup() runs the lifecycle in which the use is recorded.
        Robolectric.buildActivity(Class.forName(chooser.getComponent().getClassName()).asSubclass(Activity.class), chooser).setup();
        TestHost.idle(10);

        // A new home screen, so the History page is built after the use is recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        assertTrue("history shows the effect", TestHost.idleUntil(() -> {
            HistoryFragment history = history(main.getSupportFragmentManager());
            return history != null && history.getView() != null
                    && ((ViewGroup) history.requireView().findViewById(R.id.recyclerView)).getChildCount() > 0;
        }));
        ViewGroup list = history(main.getSupportFragmentManager()).requireView().findViewById(R.id.recyclerView);
        assertEquals("Invert", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        // Searches the whole History view tree, so a visible empty view at any depth fails the
        // check.
        assertFalse("no empty-state picture over the items", emptyShown(history(main.getSupportFragmentManager()).requireView()));
    }

    /**
     * Depth-first search for a view with id empty whose isShown is true, which also needs every
     * ancestor to be visible.
     */
    private static boolean emptyShown(View view) {
        if (view.getId() == R.id.empty && view.isShown()) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (emptyShown(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Depth-first search over the fragments and their child managers; returns the first
     * HistoryFragment, or null while the pager has not created it.
     */
    private static HistoryFragment history(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            HistoryFragment found = fragment instanceof HistoryFragment ? (HistoryFragment) fragment
                    : history(fragment.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }
}
