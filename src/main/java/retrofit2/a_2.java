/*
 * Runnable that hands one outcome of a wrapped Retrofit call to its Callback. It is built with the
 * call holder, the callback, a payload and a selector. The selector c decides how run() treats f:
 * for 0 it casts f to Response and passes it to onResponse, unless executorCallbackCall.d.f()
 * returns true. For any other value it casts f to Throwable and passes it to onFailure.
 */
package retrofit2;

import java.io.IOException;

public final class a_2 implements Runnable {

    // 0 delivers a response, any other value delivers a failure.
    public final int c;

    public final DefaultCallAdapterFactory$ExecutorCallbackCall$1 d;

    public final Callback e;

    /**
     * Payload whose type must match c: a Response for 0, a Throwable for any other value. A
     * mismatch fails with ClassCastException in run().
     */
    public final Object f;

    public a_2(DefaultCallAdapterFactory$ExecutorCallbackCall$1 defaultCallAdapterFactory$ExecutorCallbackCall$1, Callback callback, Object obj, int i) {
        this.c = i;
        this.d = defaultCallAdapterFactory$ExecutorCallbackCall$1;
        this.e = callback;
        this.f = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.f;
        int i = this.c;
        Callback callback = this.e;
        DefaultCallAdapterFactory$ExecutorCallbackCall$1 defaultCallAdapterFactory$ExecutorCallbackCall$1 = this.d;
        switch (i) {
            case 0:
                Response response = (Response) obj;
                // Both branches report the outer ExecutorCallbackCall, reached through this$0, as
                // the call, not the anonymous holder stored in d.
                DefaultCallAdapterFactory.ExecutorCallbackCall executorCallbackCall = defaultCallAdapterFactory$ExecutorCallbackCall$1.this$0;
                // A call canceled in the meantime is reported as a failure.
                if (executorCallbackCall.d.f()) {
                    callback.onFailure(executorCallbackCall, new IOException("Canceled"));
                    return;
                } else {
                    callback.onResponse(executorCallbackCall, response);
                    return;
                }
            default:
                callback.onFailure(defaultCallAdapterFactory$ExecutorCallbackCall$1.this$0, (Throwable) obj);
                return;
        }
    }
}
