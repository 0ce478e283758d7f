/*
 * Routes each OkHttp request through one of two static interceptors, chosen by the kind given at
 * construction, and passes the stored context along. The chain is cast to RealInterceptorChain, so
 * it must be OkHttp's own chain implementation.
 */
package unnamed;

import android.content.Context;

import com.norvenia.photolab.client.PhotoPackClient;
import com.norvenia.photolab.sdkeyboard.SelfieClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

public final class ClientInterceptor implements Interceptor{
    public final int kind;
    public final Context context;

    public ClientInterceptor(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // Only 0 selects PhotoPackClient; every other value, negatives included, goes to
        // SelfieClient.
        switch (this.kind) {
            case 0:
                return PhotoPackClient.intercept(this.context, (RealInterceptorChain) chain);
            default:
                return SelfieClient.intercept(this.context, (RealInterceptorChain) chain);
        }
    }
}
