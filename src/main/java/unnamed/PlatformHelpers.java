/*
 * Static helpers over Android and java.util.concurrent APIs: locale list comparison, crypto
 * pattern and pointer icon factories, legacy HTML parsing, and completing a CompletableFuture
 * normally or with an error.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;
import android.view.PointerIcon;

import java.util.concurrent.CompletableFuture;

import retrofit2.HttpException;

public final class PlatformHelpers {
    /**
     * The call runs the other way round from the parameter order: localeList's equals is used, so
     * localeList must be non-null while o may be anything.
     */
    public static boolean localeListEquals(Object o, LocaleList localeList) {
        return localeList.equals(o);
    }

    /**
     * A 0, 0 pattern has no encrypted and no skipped blocks.
     */
    public static MediaCodec.CryptoInfo.Pattern newEmptyCryptoPattern() {
        return new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    public static MediaCodec.CryptoInfo.Pattern newCryptoPattern(int i, int i2) {
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    public static Spanned fromHtml(String str) {
        // There is no image getter or tag handler, so default handling applies.
        return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY, null, null);
    }

    public static PointerIcon getHandPointerIcon(Context context) {
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND);
    }

    public static void noOp() {
    }

    public static void complete(CompletableFuture completableFuture, Object obj) {
        completableFuture.complete(obj);
    }

    public static void completeExceptionally(CompletableFuture completableFuture, Throwable th) {
        completableFuture.completeExceptionally(th);
    }

    /**
     * Completes with the HttpException as the failure, the same as completeExceptionally but with
     * a narrower parameter type.
     */
    public static void completeWithHttpException(CompletableFuture completableFuture, HttpException httpException) {
        completableFuture.completeExceptionally(httpException);
    }
}
