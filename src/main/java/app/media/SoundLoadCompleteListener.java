/*
 * After a successful SoundPool load (status 0), marks the sample as loaded. If a volume was queued
 * for it before loading finished, the sample is played once at that volume.
 */
package app.media;

import android.media.SoundPool;

public final class SoundLoadCompleteListener implements SoundPool.OnLoadCompleteListener {
    @Override public final void onLoadComplete(SoundPool sound, int id, int status) {
        if (status == 0) {
            TonePlayer.loadedIdSet.add(id);
            Float vol = (Float) TonePlayer.pendingVolumes.remove(Integer.valueOf(id));
            if (vol != null) {
                TonePlayer.playPooledSound(sound, id, vol.floatValue());
            }
        }
    }
}
