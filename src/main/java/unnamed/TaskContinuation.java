/*
 * One class serving as three callbacks: a share render callback, a post-execute result callback
 * and a native ad loaded listener. The five Object fields hold a receiver and four arguments set
 * at construction, and each callback casts them to the types it needs. So the object must be built
 * with values matching the callback that will fire, or the casts throw ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.nativead.NativeAd;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.cells.AdMobNativeAd;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.draw.ShareDrawTransitionFragment;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.sdvideo.SdVideoShareActivity;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskContinuation
        implements NativeAd.OnNativeAdLoadedListener, ShareDrawTransitionFragment.RenderCallback, KtUtils.OnPostExecute {

    @Override
    public final void onRendered(String str) {
        // The rendered string goes last, after the stored activity, text, share item, intent and
        // file.
        ShareDrawTransitionActivity.shareVideoToApp((ShareDrawTransitionActivity) this.receiver, (String) this.secondArg, (AppShareItem) this.firstArg, (Intent) this.thirdArg, (File) this.fourthArg, str);
    }

    /**
     * The Uri from the background task arrives as obj and is passed after the stored context,
     * intent, share item and file.
     */
    @Override // com.norvenia.photolab.utils.KtUtils.OnPostExecute
    public final void onResult(Object obj) {
        ((SdVideoShareActivity) this.receiver).proceedWithLocalShare((Context) this.firstArg, (Intent) this.secondArg, (AppShareItem) this.thirdArg, (File) this.fourthArg, (Uri) obj);
    }

    public final void onNativeAdLoaded(final NativeAd nativeAd) {
        AdCellFetcher fetcher = (AdCellFetcher) this.receiver;
        AtomicReference mediationNetwork = (AtomicReference) this.firstArg;
        AtomicReference adId = (AtomicReference) this.secondArg;
        AdSource adSource = (AdSource) this.thirdArg;
        AdCellHolder holder = (AdCellHolder) this.fourthArg;

        {
            // Both references are set first because the analytics call below reads them back
            // through get.
            mediationNetwork.set(AdMobUtils.getMediationNetwork(nativeAd));
            adId.set(AdMobUtils.getAdKey(nativeAd));
        }

        AnalyticsEvent.logAdRequestDone(fetcher.context, adSource.adsId, 1, "", null, (String) mediationNetwork.get(), (String) adId.get());

        AdMobNativeAd cell = new AdMobNativeAd(nativeAd);
        // With no holder, the ad becomes a new cell appended to this source's list; with a holder,
        // that cell's ad is replaced in place.
        if (holder == null) {
            AdCellHolder newHolder = new AdCellHolder(cell);
            fetcher.getCells(adSource).add(newHolder);
        } else {
            holder.setAd(cell);
        }

        // The loading flag and failure counts are reset before loadIfNeeded and notifyListeners
        // run, so both see the state after a success.
        fetcher.isLoading.set(false);
        fetcher.failCounts.clear();

        fetcher.loadIfNeeded(adSource);

        fetcher.notifyListeners(adSource);

        // refreshExpired runs only when an existing holder was refilled.
        if (holder != null) {
            fetcher.refreshExpired();
        }
    }

    public TaskContinuation(ShareDrawTransitionActivity shareDrawTransitionActivity, String text, AppShareItem appShareItem, Intent intent, File file) {
        // Fixes the selector at 4 and stores the text in secondArg and the share item in firstArg,
        // the slots onRendered reads them from.
        _boostPriority = 4;

        this.receiver = shareDrawTransitionActivity;
        this.secondArg = text;
        this.firstArg = appShareItem;
        this.thirdArg = intent;
        this.fourthArg = file;
    }

    /**
     * General constructor: the caller supplies the receiver, the four arguments in slot order and
     * the selector.
     */
    public TaskContinuation(Object receiver, Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int i) {
        this._boostPriority = i;
        this.receiver = receiver;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    public final int _boostPriority;

    public final Object receiver;
    public final Object secondArg;
    public final Object firstArg;
    public final Object fourthArg;
    public final Object thirdArg;
}
