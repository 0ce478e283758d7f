/*
 * Forwards a child media source's timeline refresh to the owning CompositeMediaSource by calling
 * its C method with the tag this caller was built with, followed by the source and the new
 * timeline.
 */
package unnamed;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class CompositeSourceCaller implements MediaSource.MediaSourceCaller {
   public final CompositeMediaSource owner;
   public final Object callerTag;

   public CompositeSourceCaller(CompositeMediaSource owner, Object callerTag) {
      this.owner = owner;
      this.callerTag = callerTag;
   }

   @Override
   public final void onSourceInfoRefreshed(MediaSource mediaSource, Timeline timeline) {
      this.owner.C(this.callerTag, mediaSource, timeline);
   }
}
