/*
 * Wraps the static DefaultTrackSelector.i check in a Guava Predicate, passing the held selector
 * and the argument cast to Format.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.google.common.base.Predicate;

// The argument is the selector against which formats are tested.
public final class FormatPredicate implements Predicate {
  public final DefaultTrackSelector selector;

  public FormatPredicate(DefaultTrackSelector selector) {
    this.selector = selector;
  }

  @Override
  public final boolean apply(Object format) {
    // A non-Format argument throws ClassCastException; the boolean is whatever i returns.
    return DefaultTrackSelector.i(selector, (Format) format);
  }
}
