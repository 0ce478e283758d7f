package unnamed;

import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvenia.photolab.utils.AdHelper;

/**
 * Completion callback for MobileAds.initialize in AdHelper. Nothing waits on it, so it only logs.
 */
public final class InitializationListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        Log.i(AdHelper.logTag, "MobileAds initialized");
    }
}
