package unnamed;

import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.applovin.exoplayer2.an;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.KtUtils;

/**
 * Serves three callback interfaces at once. Which fields mean what depends on the constructor
 * used. Each entry point casts the fields to its own expected types and throws ClassCastException
 * on a mismatch.
 */
public final class ConfigurableCallback implements ListenerSet.Event, com.applovin.exoplayer2.l.p.a_2, KtUtils.OnPostExecute {
    public final Object target;
    public final int index;
    public final Object name;
    public final Object view;
    public final int kind;

    /**
     * Picker form. It sets kind to 2, which invoke never tests, so onResult is the entry point
     * meant for this instance.
     */
    public ConfigurableCallback(PhotoChooserPagerFragment fragment, String name, ImageView imageView, int index) {
        this.kind = 2;
        this.target = fragment;
        this.index = index;
        this.name = name;
        this.view = imageView;
    }

    public ConfigurableCallback(Object target, int index, Object name, Object view, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.name = name;
        this.view = view;
    }

    @Override
    public void onResult(Object value) {
        PhotoChooserPagerFragment.onRecentPhotoPicked((PhotoChooserPagerFragment) this.target, (String) this.name, (ImageView) this.view, this.index, (Pair) value);
    }

    @Override
    public void invoke(Object event) {
        // Every kind other than 0 takes the default branch, 2 included.
        switch (this.kind) {
            case 0:
                AnalyticsListener listener = (AnalyticsListener) event;
                listener.A();
                listener.j0(this.index);
                break;
            default:
                an.e window = (an.e) this.name;
                an.e period = (an.e) this.view;
                com.applovin.exoplayer2.a.a_2.f0((com.applovin.exoplayer2.a.b_2.a_2) this.target, this.index, window, period,
                        (com.applovin.exoplayer2.a.b_2) event);
                break;
        }
    }
}
