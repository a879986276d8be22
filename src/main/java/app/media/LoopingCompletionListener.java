/*
 * Plays a cue a set number of times. The shared counter drops by one on each completion. When not
 * looping, the player restarts while the count stays positive and is released at zero.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Ref;

public final class LoopingCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Ref.IntRef counter;
    public final boolean loop;

    public LoopingCompletionListener(Ref.IntRef counter, boolean loop) {
        this.counter = counter;
        this.loop = loop;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        Ref.IntRef n2 = this.counter;
        // Example: a counter of 3 gives three plays. At 2 and 1 the player restarts; at 0 it is
        // released and cleared from CallAudio if it is still the current cue player.
        n2.element--;
        if (!this.loop && n2.element > 0) {
            player.seekTo(0);
            player.start();
        } else if (!this.loop) {
            player.release();
            if (CallAudio.currentCuePlayer == player) {
                CallAudio.currentCuePlayer = null;
            }
        }
    }
}
