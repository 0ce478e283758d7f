/*
 * Tracks whether the app's sticker pack can be added, tied to the lifecycle of the export activity
 * passed in. On each resume it checks that the messaging app is installed. If it is, a background
 * check starts; if not, the callback activity is finished. On pause, any running check is
 * cancelled. The check stores its result in whiteListed and asks the export activity to update its
 * export button. A nested dialog, for when adding a pack failed, offers the store page of
 * whichever messaging packages are installed.
 */
package com.norvenia.photolab.wastickers.provider;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.wastickers.activities.WAExportActivity;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;

public class WAStickersAddStickerPackClient implements LifecycleObserver {

    public static final String LOG_TAG = UtilsCommon.getTag("WAStickersAddStickerPackClient");

    /**
     * Null until a check finishes, and also null when a check stops early; otherwise true or
     * false.
     */
    @Nullable
    public Boolean whiteListed;

    /**
     * Replaced on each resume, so pause cancels only the latest task.
     */
    public WhiteListCheckAsyncTask whiteListTask;

    public final Context context;
    public final FragmentActivity activity;
    public final Callback callback;

    /**
     * Registers itself on the activity's lifecycle so the annotated onPause and onResume are
     * called. The callback is later cast to the export activity, so it has to be one.
     */
    public WAStickersAddStickerPackClient(@NonNull FragmentActivity context, @NonNull Callback callback) {
        this.context = context;
        this.callback = callback;
        context.getLifecycle().addObserver(this);
        this.activity = context;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // cancel(true) may interrupt the background work, and a cancelled task skips
        // onPostExecute, so whiteListed keeps its previous value.
        if (null != whiteListTask && !whiteListTask.isCancelled()) {
            whiteListTask.cancel(true);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (WAWhitelistCheck.isWhatsAppInstalled(context.getPackageManager())) {
            whiteListTask = new WhiteListCheckAsyncTask(this);
            whiteListTask.execute();
        } else {
            Activity callbackActivity = (WAExportActivity) callback;
            if (!UtilsCommon.isActivityDead(callbackActivity)) {
                callbackActivity.finish();
            }
        }
    }

    /**
     * Holds the client weakly, so a pending task does not keep the activity reachable; each step
     * rechecks that the client and its activity are still alive.
     */
    public static class WhiteListCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<WAStickersAddStickerPackClient> clientRef;

        public WhiteListCheckAsyncTask(WAStickersAddStickerPackClient client) {
            this.clientRef = new WeakReference<>(client);
        }

        @Override
        protected Boolean doInBackground(Void... voidArgs) {
            WAStickersAddStickerPackClient client = clientRef.get();
            Context context = client != null ? client.context : null;
            if (null == client
                    || UtilsCommon.isActivityDead(client.activity)
                    || UtilsCommon.isContextDead(context)
                    || !WAWhitelistCheck.isWhatsAppInstalled(context.getPackageManager())) {
                return null;
            }

            boolean result = false;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (WAWhitelistCheck.isPackageInstalled(packageManager, WAWhitelistCheck.CONSUMER_PACKAGE_NAME) ||
                        WAWhitelistCheck.isPackageInstalled(context.getPackageManager(), WAWhitelistCheck.SMB_PACKAGE_NAME)) {
                    boolean consumerWhitelisted = WAWhitelistCheck.isWhitelisted(context, WAWhitelistCheck.CONSUMER_PACKAGE_NAME);
                    boolean smbWhitelisted = WAWhitelistCheck.isWhitelisted(context, WAWhitelistCheck.SMB_PACKAGE_NAME);
                    result = consumerWhitelisted && smbWhitelisted;
                }
            } catch (Exception ignored) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(@Nullable Boolean whiteListResult) {
            WAStickersAddStickerPackClient client = clientRef.get();
            if (client != null && !UtilsCommon.isActivityDead(client.activity)) {
                client.whiteListed = whiteListResult;
                ((WAExportActivity) client.callback).updateExportButton();
            }
        }
    }

    /**
     * Dialog suggesting an update after adding a pack failed; its neutral button picks a store
     * page based on which messaging packages are installed.
     */
    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {
        public final static int DEFAULT_VALUE = 0;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.wa_add_pack_fail_prompt_update_whatsapp)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.wa_add_pack_fail_prompt_update_play_link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StickerPackNotAddedMessageFragment fragment = StickerPackNotAddedMessageFragment.this;
                            if(UtilsCommon.isFragmentDead(fragment)) return;

                            if (fragment.getActivity() == null) return;
                            PackageManager packageManager = fragment.getActivity().getPackageManager();
                            boolean whatsappConsumerAppInstalled = WAWhitelistCheck.isPackageInstalled(packageManager, WAWhitelistCheck.CONSUMER_PACKAGE_NAME);
                            boolean whatsappSmbAppInstalled = WAWhitelistCheck.isPackageInstalled(packageManager, WAWhitelistCheck.SMB_PACKAGE_NAME);
                            // With both packages installed, the developer page is opened; with
                            // one, that package's page; with neither, the click does nothing.
                            if (whatsappConsumerAppInstalled && whatsappSmbAppInstalled) {
                                openPlayStoreLink("https://play.google.com/store/apps/developer?id=WhatsApp+Inc.");
                            } else if (whatsappConsumerAppInstalled) {
                                openPlayStoreLink("http://play.google.com/store/apps/details?id=" + WAWhitelistCheck.CONSUMER_PACKAGE_NAME);
                            } else if (whatsappSmbAppInstalled) {
                                openPlayStoreLink("http://play.google.com/store/apps/details?id=" + WAWhitelistCheck.SMB_PACKAGE_NAME);
                            }
                        }
                    }).create();
        }

        /**
         * Pins the intent to the store app's package; if that app is missing, startActivity throws
         * ActivityNotFoundException and a long toast is shown instead.
         */
        public void openPlayStoreLink(String link) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.wa_cannot_find_play_store, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Declares no methods; the client casts it to the export activity in order to finish it or
     * refresh its button.
     */
    public interface Callback {
    }
}
