/*
 * Merges two deferred handlers into one, so that a single registration reaches both.
 */
package unnamed;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

// Hands the same provider to both handlers, the first one first.
public final class ChainedDeferredHandler implements Deferred.DeferredHandler {
  public final Deferred.DeferredHandler first;
  public final Deferred.DeferredHandler second;

  public ChainedDeferredHandler(Deferred.DeferredHandler first, Deferred.DeferredHandler second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final void handle(Provider provider) {
    // There is no try block, so if first throws, second is not called. Neither field is checked
    // for null.
    first.handle(provider);
    second.handle(provider);
  }
}
