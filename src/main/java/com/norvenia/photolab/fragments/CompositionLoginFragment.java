/*
 * Runs a login screen that signs the user in with Google and then with the app's own backend. A
 * click on the Google button, or the Google action in a merge dialog, calls startGoogleLogin. That
 * call launches the Google sign-in intent, and onActivityResult sends the returned ID token to
 * ApiHelper.auth. GoogleAuthCallback stores the backend token, then either shows a merge dialog
 * (when mIsMigrateFb is set) or calls onLoginSuccess. The three @State fields are shared by the
 * texts, the analytics calls and the callbacks. Create instances through newInstance, since
 * onViewCreated reads its fields from those arguments.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.evernote.android.state.State;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionLoginFragment extends ToolbarFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag("CompositionLoginFragment");

    /**
     * Assigned only when the Google provider is enabled and Google Play services are available,
     * otherwise it stays null; setLoadingState checks for that null.
     */
    public View googleLoginContainer;

    @State
    protected CompositionLoginActivity.From mFrom;
    /**
     * When true, the auth request carries the migration flag, and a successful backend login shows
     * the merge dialog instead of finishing directly.
     */
    @State
    protected boolean mIsMigrateFb;
    /**
     * Non-null from the moment showMergeDialog runs until onLoginSuccess or onDestroyView. Either
     * of those calls Profile.notifyChanged once and then clears it, so the notification is not
     * sent twice.
     */
    @State
    protected SocialProvider mPendingNotifySuccess;

    /**
     * Static so the auth callback can call it with its fragment reference. If the fragment is dead
     * it returns without recording anything. Otherwise it records the provider as pending and
     * chooses the dialog type: Huawei gives MERGE_HUAWEI, and every other provider, Google
     * included, gives MERGE_GOOGLE.
     */
    public static void showMergeDialog(CompositionLoginFragment fragment, SocialProvider provider) {
        if (UtilsCommon.isFragmentDead(fragment)) return;
        Objects.toString(provider);
        fragment.mPendingNotifySuccess = provider;
        FbMigrateDialogFragment.showDialog(
                fragment.getActivity(),
                provider == SocialProvider.Huawei
                        ? FbMigrateDialogFragment.Type.MERGE_HUAWEI
                        : FbMigrateDialogFragment.Type.MERGE_GOOGLE,
                fragment.migrateListener
        );
    }

    /**
     * The whole argument bundle is later copied into the result intent by onLoginSuccess. The
     * caller therefore gets back the temp user id (under Intent.EXTRA_UID), the "from_menu" flag
     * holding finishOnSuccess, and the other values.
     */
    public static CompositionLoginFragment newInstance(CompositionLoginActivity.From from, long tempUserId, boolean finishOnSuccess, boolean isMigrateFb) {
        CompositionLoginFragment fragment = new CompositionLoginFragment();
        Bundle args = new Bundle();
        args.putParcelable(CompositionLoginActivity.From.EXTRA, from);
        args.putLong(Intent.EXTRA_UID, tempUserId);
        args.putBoolean("from_menu", finishOnSuccess);
        args.putBoolean("migrate_fb", isMigrateFb);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks the header, body and footer for mFrom. Like and Create keep the footer; Migrate,
     * DeleteMe and any other value, null included, hide it. The final branch gives the profile
     * header. The layout must contain all three text views, since they are used without null
     * checks.
     */
    public final void setupTexts(View root) {
        if(root == null) return;
        TextView header = (TextView) root.findViewById(R.id.login_text_header);
        TextView body = (TextView) root.findViewById(R.id.login_text_body);
        TextView footer = (TextView) root.findViewById(R.id.login_text_footer);

        if (mFrom == CompositionLoginActivity.From.Like) {
            header.setText(R.string.mixes_login_text_header);
            body.setText(Utils.getStringWithAppName(getResources(), R.string.mixes_login_text_body));
            footer.setText(R.string.mixes_login_text_footer_like);
        } else if (mFrom == CompositionLoginActivity.From.Create) {
            header.setText(R.string.mixes_login_text_header_share);
            body.setText(Utils.getStringWithAppName(getResources(), R.string.mixes_login_text_body_share));
            footer.setText(R.string.mixes_login_text_footer_share);
        } else if (mFrom == CompositionLoginActivity.From.Migrate) {
            header.setText(R.string.migrate_fb_dialog1_title);
            body.setText(Utils.getStringWithAppName(getResources(), R.string.migrate_fb_dialog4_account_found));
            footer.setVisibility(View.GONE);
        } else if (mFrom == CompositionLoginActivity.From.DeleteMe) {
            header.setText(R.string.delete_user);
            body.setText(R.string.delete_user_need_login);
            footer.setVisibility(View.GONE);
        } else {
            header.setText(R.string.mixes_login_profile_header);
            body.setText(Utils.getStringWithAppName(getResources(), R.string.mixes_login_text_body_share));
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the screen as shown, then builds a client that requests the ID token for the configured
     * web client id plus the email. The result returns through onActivityResult under request code
     * 9022.
     */
    public final void startGoogleLogin(Context context) {
        Log.i(TAG, "onGoogleLoginClick");
        AnalyticsEvent.logCompositionLoginShown(context, mFrom, AnalyticsEvent.LoginScreenOwner.Google);
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build());

        // If an account is already cached, it signs out first and launches sign-in only once
        // sign-out completes. The listener is tied to the activity and checks the fragment again,
        // because completion can arrive after the fragment is gone.
        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            Log.i(TAG, "GoogleSignInClient.signOut");
            googleSignInClient.signOut().addOnCompleteListener(requireActivity(), task -> {
                if (UtilsCommon.isFragmentDead(CompositionLoginFragment.this)) return;
                Log.i(TAG, "GoogleSignInClient.signOut onComplete -> SignIn");
                startActivityForResult(googleSignInClient.getSignInIntent(), 9022);
            });
        } else {
            Log.i(TAG, "GoogleSignInClient.SignIn");
            startActivityForResult(googleSignInClient.getSignInIntent(), 9022);
        }
    }

    /**
     * First refreshes the feed and flushes any pending profile notification. Inside
     * CompositionLoginActivity it finishes that activity with RESULT_OK and the original arguments
     * as extras. In any other host it only clears the loading state.
     */
    public final void onLoginSuccess(SocialProvider provider) {
        if (UtilsCommon.isFragmentDead(this)) return;
        Log.i(TAG, "onSuccess provider=" + provider);

        final FragmentActivity activity = requireActivity();
        FeedLoader.notifyFeedChanged(activity);
        if (!UtilsCommon.isFragmentDead(this) && mPendingNotifySuccess != null) {
            Profile.notifyChanged(requireContext());
            mPendingNotifySuccess = null;
        }

        if (activity instanceof CompositionLoginActivity) {
            Intent intent = new Intent();
            intent.putExtras(getArguments());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            setLoadingState(false);
        }

        // Only the Default entry point continues to a profile or main screen. The callback
        // receives null when there is nothing to launch, and the theme extra is added before the
        // start.
        if (mFrom == CompositionLoginActivity.From.Default) {
            UserProfileActivity.launchProfileOrMain(activity, activity, intent -> {
                if (intent == null) {
                    return;
                }
                withExtraTheme(intent);
                activity.startActivity(intent);
            }, null);
        }
    }

    /**
     * Inflates without attaching to the container. Listeners and texts are set up later, in
     * onViewCreated.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Flushes a notification still pending because the merge dialog never led to
        // onLoginSuccess. The token was already stored before that dialog opened, so profile
        // listeners still learn about the change.
        if (!UtilsCommon.isFragmentDead(this) && mPendingNotifySuccess != null) {
            Profile.notifyChanged(requireContext());
            mPendingNotifySuccess = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Arguments are read only on a fresh start, so they do not overwrite the values restored
        // after recreation.
        if (savedInstanceState == null && args != null) {
            mFrom = args.getParcelable(CompositionLoginActivity.From.EXTRA);
            mIsMigrateFb = args.getBoolean("migrate_fb");
        }

        final Context context = requireContext();
        final Settings.Login.Providers providers = Settings.getLoginProviders(context);

        // A null providers config is treated as Google enabled. Without Play services the button
        // gets no listener and the container stays null.
        if (providers == null || providers.isEnable(providers.google)) {
            if (Utils.isGmsAvailable(context)) {
                googleLoginContainer = view.findViewById(R.id.containerGoogleLogin);
                view.findViewById(R.id.btnLoginWithGoogle).setOnClickListener(this);
            }
        }

        setupTexts(view);
        // Starts in the idle state so the Google container is visible when the view first appears.
        setLoadingState(false);
        // Re-attach the listener to a merge dialog that survived recreation
        FbMigrateDialogFragment.setCallback(getActivity(), migrateListener);
    }

    @Override
    public void onClick(View v) {
        if (UtilsCommon.isFragmentDead(this)) return;
        final Context context = requireContext();
        // The Google button is the only view registered with this listener.
        if (v.getId() == R.id.btnLoginWithGoogle) {
            startGoogleLogin(context);
        } else {
            switch (v.getId()) {
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult resultCode=" + resultCode + " requestCode=" + requestCode);
        switch (requestCode) {
            case 9022: {
                // getResult throws ApiException when sign-in failed or was cancelled, which sends
                // control to the catch block.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // The fragment is checked after the result is unpacked, because it may have
                    // been destroyed while the sign-in activity was in front.
                    if (UtilsCommon.isFragmentDead(this)) return;

                    Log.i(TAG, "authGoogle");
                    setLoadingState(true);
                    final SocialProvider provider = SocialProvider.Google;
                    // Sends the Google ID token and the migration flag to the backend. The
                    // callback keeps the fragment and account so it can finish the flow on the
                    // main path.
                    ApiHelper.auth(requireContext(), provider, account.getIdToken(), mIsMigrateFb)
                            .enqueue(new GoogleAuthCallback(this, account, provider));
                } catch (ApiException e) {
                    int code = e.getStatusCode();
                    Log.w(TAG, "signInResult:failed code=" + code);
                    setLoadingState(false);
                    final Context context = requireContext();
                    // A cancel is logged as a skip and shows no toast. Every other code is logged
                    // and shown as the numeric code followed by its name from
                    // GoogleSignInStatusCodes.
                    if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        AnalyticsEvent.logCompositionLoginSkip(getContext(), mFrom, null, AnalyticsEvent.LoginScreenOwner.Google);
                    } else {
                        String error = code + ": " + GoogleSignInStatusCodes.getStatusCodeString(code);
                        AnalyticsEvent.logCompositionLoginError(context, mFrom, AnalyticsEvent.LoginScreenOwner.Google, "provider", error);
                        Utils.showToastText(context, error, ToastType.ERROR);
                    }
                }
            }
            break;
        }

    }

    /**
     * Acts only when the host is a ToolbarActivity. It toggles the toolbar progress and hides the
     * Google container while loading, so the button is not offered during a request. Any other
     * host sees no change.
     */
    public final void setLoadingState(boolean loading) {
        if (getActivity() instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).setProgressVisible(loading);
            if (googleLoginContainer != null) {
                googleLoginContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Handles the merge dialog's close action for this fragment. onViewCreated attaches it again
     * after recreation.
     */
    public final FbMigrateDialogFragment.Callback migrateListener = new FbMigrateDialogFragment.Callback() {
        @Override
        public void onMigrateDialogClosed(FbMigrateDialogFragment.Type type, int action) {
            // Returns if the fragment is dead or the activity state is already saved, since
            // fragment transactions cannot be committed after that point.
            if (UtilsCommon.isFragmentDead(CompositionLoginFragment.this)
                    || requireActivity().getSupportFragmentManager().isStateSaved()) return;
            String message = "geFromCallback onFragmentClick id=" + action;
            Log.i(TAG, message);
            setLoadingState(true);
            FragmentActivity activity = requireActivity();
            // Commits the dialog's pending dismissal before a new flow starts, then checks the
            // activity again in case that work ended it.
            activity.getSupportFragmentManager().executePendingTransactions();
            if (UtilsCommon.isActivityDead(activity)) return;
            final Context context = requireContext();
            switch (action) {
                // Starts Google sign-in again and leaves the loading state on; the new result path
                // clears it.
                case FbMigrateDialogFragment.ACTION_LOGIN_GOOGLE:
                    startGoogleLogin(context);
                    break;
                // Declining the merge clears loading, logs a skip with NOT_MERGE, and completes
                // the login as a Facebook success.
                case FbMigrateDialogFragment.ACTION_NEGATIVE:
                    setLoadingState(false);
                    AnalyticsEvent.logCompositionLoginSkip(getContext(), mFrom, FbMigrateDialogFragment.NOT_MERGE, AnalyticsEvent.LoginScreenOwner.Facebook);
                    onLoginSuccess(SocialProvider.Facebook);
                    break;
            }
        }
    };

    /**
     * Static nested class holding a reference to the fragment. Both entry points check that the
     * fragment is still alive before touching it, because the network reply can arrive after it
     * has been destroyed.
     */
    static final class GoogleAuthCallback implements Callback<CompositionAPI.AuthResult> {
        @NonNull
        public final CompositionLoginFragment fragment;
        @NonNull
        public final GoogleSignInAccount account;
        @NonNull
        public final SocialProvider provider;

        public GoogleAuthCallback(@NonNull CompositionLoginFragment fragment, @NonNull GoogleSignInAccount account, @NonNull SocialProvider provider) {
            this.fragment = fragment;
            this.account = account;
            this.provider = provider;
        }

        @Override
        public final void onResponse(@NonNull Call<CompositionAPI.AuthResult> call, @NonNull Response<CompositionAPI.AuthResult> response) {
            if (UtilsCommon.isFragmentDead(fragment)) return;

            fragment.setLoadingState(false);
            final Context context = fragment.requireContext();
            // A true return from handleResponseError is treated as the success path; false goes to
            // the error branch, which logs the backend error message.
            if (ErrorHandler.handleResponseError(context, response)) {
                Log.i(CompositionLoginFragment.TAG, "authGoogle onResponse Successful");
                CompositionAPI.AuthResult authResult = response.body();
                String id = null;
                String name = null;
                String email = null;
                // The outer try/finally makes sure the token is saved and the flow continues even
                // if the analytics call throws.
                try {
                    // If reading the account fields fails, the failure is recorded with the call
                    // and response as breadcrumbs. The fields then stay null and are still passed
                    // to the done event.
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
                    // The token is stored before the merge dialog or onLoginSuccess runs, so the
                    // feed and profile notifications they send see the new login.
                    UserToken.setToken(context, provider, authResult);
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
            // The snackbar's retry restarts the whole Google sign-in flow, not just the backend
            // call, and it first checks whether the fragment is still alive.
            ErrorHandler.showErrorSnackbar(context, throwable, fragment.googleLoginContainer, v -> {
                if (UtilsCommon.isFragmentDead(fragment)) return;
                fragment.startGoogleLogin(context);
            }, false);
        }
    }
}
