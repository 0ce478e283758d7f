/*
 * An IOException whose message is the localized no-connection string, so building one needs a
 * Context.
 */
package com.norvenia.photolab.exceptions;

import android.content.Context;

import com.informe.barbify.R;

import java.io.IOException;

public class NoInternetException extends IOException {

    public NoInternetException(Context context) {
        super(context.getString(R.string.no_connection));
    }

}
