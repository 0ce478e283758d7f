/*
 * Wraps one of two calls on a LegacyPlayerControlView as a Runnable so it can be posted and run
 * later: kind 0 calls s(), and any other kind calls m().
 */
package unnamed;

import androidx.media3.ui.LegacyPlayerControlView;

public final class PlayerControlRunnable2 implements Runnable {
    public final LegacyPlayerControlView view;
    public final int kind;

    public PlayerControlRunnable2(LegacyPlayerControlView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                int i = LegacyPlayerControlView.i0;
                this.view.s();
                break;
            default:
                this.view.m();
                break;
        }
    }
}
