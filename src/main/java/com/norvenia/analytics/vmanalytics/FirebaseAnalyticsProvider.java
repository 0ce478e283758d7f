/*
 * Picks, once per process, where analytics events and exceptions go. getInstance builds a
 * singleton under double-checked locking. In the process named <package>:analytics it installs a
 * stub whose methods do nothing. In any other process it installs a provider that passes event
 * text to CrashlyticsRegistry as log lines and exceptions as recorded errors.
 */
package com.norvenia.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class FirebaseAnalyticsProvider implements IFirebaseAnalyticsProvider {

    @SuppressLint("StaticFieldLeak")
    public static volatile IFirebaseAnalyticsProvider instance;

    public static IFirebaseAnalyticsProvider getInstance(final Context context) {
        IFirebaseAnalyticsProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (FirebaseAnalyticsProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The context is used only on the first call; later calls return the cached
                    // instance whatever context they pass.
                    final String prefix = context.getPackageName();
                    final String prefAnalytics = prefix + ":analytics";
                    final String processName = getProcessName(context);
                    // If the process name cannot be found it is null, equals returns false, and
                    // the real provider is used.
                    final boolean disableDuplicatedFirebaseApp = prefAnalytics.equals(processName);
                    localInstance = disableDuplicatedFirebaseApp ?
                            new FirebaseAnalyticsProviderStub() :
                            new FirebaseAnalyticsProvider();

                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    private static String getProcessName(Context context) {
        try {
            // API 28 and later expose the name directly; older versions look this pid up among the
            // running app processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            } else {
                final int pid = android.os.Process.myPid();
                final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    final List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
                    if (list != null) {
                        for (ActivityManager.RunningAppProcessInfo rapi : list) {
                            if (rapi.pid == pid) {
                                return rapi.processName;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void logException(Throwable e) {
        CrashlyticsRegistry.getInstance().recordException(e);
    }

    @Override
    public final void sendEvent(IVMAnalyticProvider.VMEvent event, boolean debugMode) {
        try {
            String name = event.toString();
            // Only the event's toString text is logged, which is its name and params without the
            // common params; any throwable is printed and swallowed so that it does not reach the
            // caller.
            CrashlyticsRegistry.getInstance().log(name);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static class FirebaseAnalyticsProviderStub implements IFirebaseAnalyticsProvider {

        @Override
        public final void sendEvent(IVMAnalyticProvider.VMEvent event, boolean debugMode) {
        }

        @Override
        public final void logException(Throwable e) {
        }
    }
}
