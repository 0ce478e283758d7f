/*
 * Carries an audio buffer event's size and timings plus a target object, so that the call can be
 * posted as a Runnable and run later.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioEventTask implements Runnable {

  public final int kind;
  public final Object target;
  public final int bufferSize;
  public final long bufferMs;
  public final long elapsedMs;

  public AudioEventTask(
          Object target,
          int bufferSize,
          long bufferMs,
          long elapsedMs,
      int kind
  ) {
    this.kind = kind;
    this.target = target;
    this.bufferSize = bufferSize;
    this.bufferMs = bufferMs;
    this.elapsedMs = elapsedMs;
  }

  @Override
  public final void run() {
    // Kind 0 treats target as a media3 EventDispatcher, and any other kind casts it to the other
    // dispatcher type, so a mismatched kind throws ClassCastException.
    switch (kind) {
      case 0 : AudioRendererEventListener.EventDispatcher.k((AudioRendererEventListener.EventDispatcher) target, bufferSize, bufferMs, elapsedMs); break;
      default : com.applovin.exoplayer2.b.g.a_2.i((com.applovin.exoplayer2.b.g.a_2) target, bufferSize, bufferMs, elapsedMs); break;
    }
  }
}
