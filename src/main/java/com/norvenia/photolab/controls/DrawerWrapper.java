/*
 * Hooks an ActionBarDrawerToggle to a DrawerLayout and reports each open and close to a listener,
 * together with its cause, for analytics. Code that closes the drawer from a sidebar item calls
 * recordSidebarAction first, which stamps the time and action type. The open and close callbacks
 * use that type if it was recorded less than 500 ms earlier, and otherwise report a swipe.
 * attachToActivity must run before any callbacks arrive, since it builds and registers the toggle.
 */
package com.norvenia.photolab.controls;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;

public class DrawerWrapper {
    public final DrawerLayout drawerLayout;
    public ActionBarDrawerToggle toggle;
    /**
     * Wall-clock milliseconds of the last recorded action, 0 until one is recorded.
     */
    public long lastActionTime = 0;
    public AnalyticsEvent.SidebarActionType lastActionType;

    public DrawerWrapper(final DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public final void recordSidebarAction(AnalyticsEvent.SidebarActionType actionType) {
        lastActionTime = System.currentTimeMillis();
        lastActionType = actionType;
        drawerLayout.closeDrawers();
    }

    public final void attachToActivity(Activity activity, final DrawerListener listener) {
        final DrawerLayout drawerLayout = this.drawerLayout;
        this.toggle = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
            @Override
            public final void onDrawerClosed(View drawerView) {
                AnalyticsEvent.SidebarActionType actionType;
                // Example: an action recorded at t and a close at t + 300 ms reports that action,
                // while a close at t + 700 ms reports swipe.
                if (System.currentTimeMillis() - lastActionTime < 500 && lastActionType != null) {
                    actionType = lastActionType;
                } else {
                    actionType = AnalyticsEvent.SidebarActionType.swipe;
                }
                listener.onSidebarClosed(actionType);
            }

            @Override
            public final void onDrawerOpened(View drawerView) {
                AnalyticsEvent.SidebarActionType actionType;
                if (System.currentTimeMillis() - lastActionTime < 500 && lastActionType != null) {
                    actionType = lastActionType;
                } else {
                    actionType = AnalyticsEvent.SidebarActionType.swipe;
                }
                listener.onSidebarOpened(actionType);
            }
        };
        // Brings the indicator in line with whether the drawer is open right now.
        this.toggle.syncState();
        ActionBarDrawerToggle toggle = this.toggle;
        // register the toggle as a drawer listener
        if (toggle != null) {
            drawerLayout.addDrawerListener(toggle);
        }
    }

    public interface DrawerListener {
        void onSidebarOpened(AnalyticsEvent.SidebarActionType analyticsActionType);

        void onSidebarClosed(AnalyticsEvent.SidebarActionType analyticsActionType);
    }
}
