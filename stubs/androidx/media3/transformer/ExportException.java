// Stand-in for androidx.media3.transformer.ExportException (media3-transformer, not served by any registry).
package androidx.media3.transformer;

/** Why an export failed. */
public final class ExportException extends Exception {
    public static final int ERROR_CODE_UNSPECIFIED = 1000;

    public final int errorCode;

    ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
