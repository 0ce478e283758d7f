package com.norvenia.photolab.fragments;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for the server auth request made after Google sign-in. It holds the fragment
 * directly, so every entry point checks that the fragment is still alive.
 */
class CompositionLoginFragment$4 implements Callback<CompositionAPI.AuthResult> {
    @NonNull
    public final CompositionLoginFragment fragment;
    @NonNull
    public final GoogleSignInAccount account;
    @NonNull
    public final SocialProvider provider;

    public CompositionLoginFragment$4(@NonNull CompositionLoginFragment fragment, @NonNull GoogleSignInAccount account, @NonNull SocialProvider provider) {
        this.fragment = fragment;
        this.account = account;
        this.provider = provider;
    }

    @Override
    public final void onResponse(@NonNull Call<CompositionAPI.AuthResult> call, @NonNull Response<CompositionAPI.AuthResult> response) {
        if (UtilsCommon.isFragmentDead(fragment)) return;

        fragment.setLoadingState(false);
        final Context context = fragment.requireContext();
        // The true branch is the success path.
        if (ErrorHandler.handleResponseError(context, response)) {
            Log.i(CompositionLoginFragment.TAG, "authGoogle onResponse Successful");
            CompositionAPI.AuthResult authResult = response.body();
            String id = null;
            String name = null;
            String email = null;
            // Reading the account profile must not block the login. A failure here is only
            // recorded, and analytics then gets null id, name or email.
            try {
                try {
                    id = account.getId();
                    name = account.getDisplayName();
                    email = account.getEmail();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    AnalyticsUtils.logBreadcrumb("Google login call = " + call);
                    AnalyticsUtils.logBreadcrumb("Google login response = " + response);
                    AnalyticsUtils.recordCrash(context, null, throwable);
                }
                AnalyticsEvent.logCompositionLoginDone(context, fragment.mFrom, provider, email, id, name);
            } finally {
                UserToken.setToken(context, provider, authResult);
                // In migration mode the merge dialog decides the next step instead of finishing
                // right away.
                if (fragment.mIsMigrateFb) {
                    CompositionLoginFragment.showMergeDialog(fragment, provider);
                } else {
                    fragment.onLoginSuccess(provider);
                }
            }
        } else {
            AnalyticsEvent.logCompositionLoginError(context, fragment.mFrom, AnalyticsEvent.LoginScreenOwner.Google, "photolab", ErrorHandler.getErrorMessage(response));
            fragment.setLoadingState(false);
        }
    }

    @Override
    public final void onFailure(@NonNull Call<CompositionAPI.AuthResult> call, @NonNull Throwable throwable) {
        if (UtilsCommon.isFragmentDead(fragment)) return;

        Log.w(CompositionLoginFragment.TAG, "authGoogle onFailure", throwable);
        final Context context = fragment.requireContext();
        AnalyticsEvent.logCompositionLoginError(context, fragment.mFrom, AnalyticsEvent.LoginScreenOwner.Google, "photolab", throwable.toString());
        fragment.setLoadingState(false);
        // The Retry action reruns the whole Google flow, including the sign-out of any cached
        // account.
        ErrorHandler.showErrorSnackbar(context, throwable, fragment.googleLoginContainer, v -> {
            if (UtilsCommon.isFragmentDead(fragment)) return;
            fragment.startGoogleLogin(context);
        }, false);
    }
}
