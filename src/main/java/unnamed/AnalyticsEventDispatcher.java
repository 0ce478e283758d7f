/*
 * Lets one small object act as a media3 listener-set event, as the applovin listener callback, or
 * as a window-insets listener, depending on which interface method a caller uses. Both int fields
 * reach the delegate unchanged. kind is read only by invoke.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.google.android.material.search.SearchView;

// The third constructor argument selects which call invoke makes; the target is also used as
// margin layout params when applying window insets.
public final class AnalyticsEventDispatcher implements ListenerSet.Event,
        com.applovin.exoplayer2.l.p.a_2, OnApplyWindowInsetsListener {
  public final int kind;
  public final Object target;
  public final int indexA;
  public final int indexB;

  public AnalyticsEventDispatcher(int indexA, int indexB, int kind, Object target) {
    this.kind = kind;
    this.target = target;
    this.indexA = indexA;
    this.indexB = indexB;
  }

  @Override
  public final void invoke(Object listener) {
    // Only 0 is matched. Every other value, including negatives, falls to the default branch.
    switch (kind) {
      case 0:
        ((AnalyticsListener) listener).G();
        return;
      default:
        // target must be a b_2.a_2 and the listener a b_2 here, or the casts throw
        // ClassCastException.
        com.applovin.exoplayer2.a.a_2.y((com.applovin.exoplayer2.a.b_2.a_2) target, indexA, indexB,
                (com.applovin.exoplayer2.a.b_2) listener);
    }
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
    // kind is not consulted, so an instance built with any kind works as an insets listener as
    // long as target is a MarginLayoutParams.
    return SearchView.j((ViewGroup.MarginLayoutParams) target,
            indexA, indexB, v, insets);
  }
}
