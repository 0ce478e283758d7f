/*
 * Lets a Handler deliver messages to one of two targets chosen by kind: kind 0 calls
 * ListenerSet.a, and any other kind defers to p.c with the message.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import androidx.media3.common.util.ListenerSet;

import com.applovin.exoplayer2.l.p;

public final class ListenerSetHandlerCallback implements Handler.Callback {
    public final int kind;
    public final Object target;

    public ListenerSetHandlerCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (this.kind) {
            case 0:
                ListenerSet.a((ListenerSet) this.target);
                // Returning true tells the Handler that the message is consumed, so its own
                // handleMessage is not called.
                return true;
            default:
                return p.c((p) this.target, message);
        }
    }
}
