package app.media;

import android.media.MediaPlayer;

public final class LoopingCompletionListener implements MediaPlayer.OnCompletionListener {
    public final f6.n_2 counter;
    public final boolean loop;

    public LoopingCompletionListener(f6.n_2 counter, boolean loop) {
        this.counter = counter;
        this.loop = loop;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        f6.n_2 n2 = this.counter;
        // Without loop, the player replays until the counter reaches 0. A start of 3 gives three
        // plays, then release. With loop set, completion only decrements.
        n2.n--;
        if (!this.loop && n2.n > 0) {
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
