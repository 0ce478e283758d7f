/*
 * Keeps the sound flag for a template video, starting from the last toggle's process-wide value
 * or, before any toggle, from Settings. toggleSound flips the flag, stores it as that shared value
 * and sets the player volume to 1 or 0.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import androidx.media3.common.Player;

import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.video.VideoPlayerManager;

public class SoundControlState {

    public Boolean soundOn;

    public static Boolean sForceSoundOn;

    public SoundControlState(Context ctx, TemplateModel item) {
        soundOn = sForceSoundOn != null ? sForceSoundOn : Settings.isSoundForceOn(ctx, item);
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final boolean toggleSound(VideoPlayerManager vp) {
        soundOn = !soundOn;
        sForceSoundOn = soundOn;

        vp.volume = soundOn ? 1f : 0f;
        final Player player = vp.player;
        if (player != null) {
            player.setVolume(vp.volume);
        }

        return soundOn;
    }
}
