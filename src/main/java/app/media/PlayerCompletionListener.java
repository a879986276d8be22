/*
 * Frees a finished tone player and clears TonePlayer.mediaPlayer only if it still refers to this
 * player.
 */
package app.media;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override public final void onCompletion(MediaPlayer player) {
        player.release();
        if (TonePlayer.mediaPlayer == player) TonePlayer.mediaPlayer = null;
    }
}
