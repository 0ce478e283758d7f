/*
 * Turns failed Retrofit responses and thrown errors into user messages shown as toasts or
 * snackbars, and sends the user to the login screen on authorization failures. Response errors go
 * through handleResponseError, getErrorMessage and parseServerError. Throwables go through
 * showErrorSnackbar, which gets its text from getErrorText. Each snackbar subscribes to the
 * default EventBus while it is visible, so hideSnackbars can dismiss all of them at once.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.exceptions.WebTimeoutException;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class ErrorHandler {

    public static void hideSnackbars() {
        EventBus.getDefault().post(new HideSnackbarsEvent());
    }

    /**
     * Returns true only for a successful response. Otherwise, given a context, it shows an error
     * toast, and on HTTP 401 it logs out and opens the login screen as a new task over cleared
     * activities. Every unsuccessful response returns false.
     */
    public static boolean handleResponseError(Context context, Response<?> response) {
        if (response.isSuccessful())
            return true;

        if (context == null)
            return false;

        String errorMessage = getErrorMessage(response);
        Utils.showToastText(context, errorMessage, ToastType.ERROR);
        // 401 to logout
        if (response.raw().code() == 401) {
            RestClient.logout(context);
            Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Default, -1L, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return false;
    }

    public static class HideSnackbarsEvent{}

    public static String getErrorMessage(Response<?> response) {
        String serverError = parseServerError(response);
        // Combines the status code with the server's error text, or with the HTTP reason phrase
        // when there is none. For example, a 404 whose body is {"error":"Not found"} gives "404
        // Not found".
        String message = response.raw().code() + " " + (TextUtils.isEmpty(serverError) ? response.raw().message() : serverError);
        Log.e("Error", message);
        return message;
    }

    /**
     * Reads the error body as a JSON object and takes its "error" string. A missing body,
     * unparsable JSON or a missing field all give null, because every exception is swallowed.
     * Reading consumes the body, so a second call on the same response cannot read it again.
     */
    public static String parseServerError(Response<?> response) {
        String error = null;
        try {
            ResponseBody body = response.errorBody();
            if (body != null) {
                error = JsonParser.parseString(body.string())
                        .getAsJsonObject()
                        .get("error")
                        .getAsString();
            }
        } catch (Throwable ignored) {
        }
        return error;
    }

    public static String getErrorText(final Context context, final Throwable t, boolean isRefresh) {
        Log.e("Error", "", t);
        if (context == null || t == null)
            return null;

        // An HttpException never takes the generic no-connection branch. It counts as no
        // connection only when the device is offline; otherwise it falls through to the raw
        // message.
        String text;
        if (t instanceof IllegalServerAnswer) {
            text = "Illegal server answer";
        } else if (t instanceof WebTimeoutException) {
            text = context.getString(R.string.web_error_timeout);
        } else if (t instanceof IOException && !(t instanceof HttpException) || t instanceof FacebookException && "net::ERR_INTERNET_DISCONNECTED".equals(t.getMessage())) {
            text = context.getString(isRefresh ? R.string.mixes_error_refresh_content : R.string.no_connection);
        } else if ((t instanceof HttpException) && !UtilsCommon.isOnline(context)) {
            text = context.getString(R.string.no_connection);
        } else {
            text = "Error: " + t.getMessage();
        }

        // The logout and login redirect happen on top of returning the text, so a caller that only
        // wants the message still triggers them for UnauthorizedResponse.
        if (t instanceof UnauthorizedResponse) {
            RestClient.logout(context);
            Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Default, -1L, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        return text;
    }

    public static void showError(Context context, Throwable t) {
        showErrorSnackbar(context, t, null, null, false);
    }

    public static void showErrorInGroup(Context context, Throwable t, ViewGroup group) {
        showErrorSnackbar(context, t, group, null, false);
    }

    public static void showErrorSnackbar(final Context context, final Throwable t, View container, View.OnClickListener onClick, boolean isRefresh) {
        Log.e("Error", "", t);

        if (context == null || t == null)
            return;

        String text = getErrorText(context, t, isRefresh);

        // Without a container the text is shown as a toast. The indefinite snackbar stays until it
        // is dismissed or hidden through hideSnackbars.
        if (container != null) {
            try {
                final Snackbar snackbar = Snackbar.make(container, text, Snackbar.LENGTH_INDEFINITE);
                snackbar.addCallback(new Snackbar.Callback() {
                    // The callback doubles as an EventBus subscriber: it registers in onShown and
                    // unregisters in onDismissed, so only visible snackbars react to
                    // HideSnackbarsEvent.
                    @Subscribe(threadMode = ThreadMode.MAIN)
                    public void handle(HideSnackbarsEvent event) {
                        if (snackbar.isShownOrQueued()) {
                            snackbar.dismiss();
                        }
                    }

                    @Override
                    public final void onDismissed(Snackbar sb, int event) {
                        if (sb != null) {
                            sb.removeCallback(this);
                        }
                        if (EventBus.getDefault().isRegistered(this)) {
                            EventBus.getDefault().unregister(this);
                        }
                    }

                    @Override
                    public final void onShown(Snackbar sb) {
                        EventBus.getDefault().register(this);
                    }
                });
                if (onClick != null) {
                    snackbar.setAction(R.string.mixes_error_retry, onClick);
                }
                snackbar.show();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Utils.showToastText(context, text, ToastType.ERROR);
            }
        } else {
            Utils.showToastText(context, text, ToastType.ERROR);
        }
    }
}
