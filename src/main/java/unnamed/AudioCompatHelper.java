/*
 * Wraps single platform calls for audio focus, camera output configuration, notification channels,
 * configuration color mode and canvas clipping in static methods. Each is marked DoNotInline, so
 * its reference to a newer API stays inside its own method instead of being inlined into callers.
 * No state is kept, and the methods can be called in any order.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Size;

import androidx.annotation.DoNotInline;
import androidx.annotation.Nullable;

/** Helper class for API-aware calls. */
public final class AudioCompatHelper {

  @DoNotInline
  public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
    // Focus is released only for the same AudioFocusRequest object that was used when focus was
    // requested.
    audioManager.abandonAudioFocusRequest(request);
  }

  @DoNotInline
  public static AudioFocusRequest.Builder copyAudioFocusBuilder(AudioFocusRequest request) {
    // The new builder starts with every setting of the existing request, so only the changed
    // fields need to be set again.
    return new AudioFocusRequest.Builder(request);
  }

  @DoNotInline
  public static AudioFocusRequest.Builder createAudioFocusBuilder(int focusGain) {
    // focusGain is one of the AudioManager AUDIOFOCUS_GAIN constants, such as
    // AUDIOFOCUS_GAIN_TRANSIENT.
    return new AudioFocusRequest.Builder(focusGain);
  }

  @DoNotInline
  public static OutputConfiguration createOutputConfiguration(Size surfaceSize, Class klass) {
    // Describes an output by size and consumer class before any surface exists, so the surface can
    // be supplied later.
    return new OutputConfiguration(surfaceSize, klass);
  }

  @DoNotInline
  public static NotificationChannel createFcmFallbackChannel(String channelName) {
    // Creates the channel but does not register it; the fixed id must match the one that
    // getFcmFallbackChannel reads.
    return new NotificationChannel(
        "fcm_fallback_notification_channel",
        channelName,
        NotificationManager.IMPORTANCE_DEFAULT);
  }

  @DoNotInline
  @Nullable
  public static NotificationChannel getFcmFallbackChannel(NotificationManager notificationManager) {
    // Returns null until a channel with this id has been created.
    return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
  }

  @DoNotInline
  public static void setColorMode(Configuration configuration, int colorMode) {
    // Changes only this Configuration object; it has no effect until the configuration is applied.
    configuration.colorMode = colorMode;
  }

  @DoNotInline
  public static void doNothing() {}

  @DoNotInline
  public static void clipCanvasOutside(Canvas canvas, RectF rectF) {
    // Removes the rectangle from the current clip, so later drawing on the canvas lands only
    // outside it until the clip is restored.
    canvas.clipOutRect(rectF);
  }
}
