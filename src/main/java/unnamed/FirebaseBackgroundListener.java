/*
 * Reacts to FirebaseApp background-state changes. On a move to the foreground it calls get on the
 * app's h field and then d on the result; a move to the background returns before that call.
 */
package unnamed;

import com.google.firebase.FirebaseApp;

public final class FirebaseBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {
    public final FirebaseApp app;

    public FirebaseBackgroundListener(FirebaseApp app) {
        this.app = app;
    }

    @Override
    public final void onBackgroundStateChanged(boolean background) {
        FirebaseApp app = this.app;
        if (background) {
            Object obj = FirebaseApp.k;
            app.getClass();
            return;
        }
        app.h.get().d();
    }
}
