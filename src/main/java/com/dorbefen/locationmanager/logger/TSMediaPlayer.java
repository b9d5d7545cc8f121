/*
 * Plays a raw sound resource looked up by name, but only while the config's debug flag is set. It
 * logs at debug level when the sound cannot be found or loaded.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Plays the debug sounds, a raw resource each, when the config's debug is on. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        MediaPlayer player = (id == 0) ? null : MediaPlayer.create(context, id);
        if (player == null) {
            TSLog.logger.debug("No sound " + sound);
            return;
        }
        // Each player releases itself when playback finishes, so no reference needs to be kept.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
