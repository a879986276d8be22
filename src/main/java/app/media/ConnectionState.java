package app.media;

import G1.d0_2;

/**
 * Only active can change after construction. The gate and observer stay fixed.
 */
public final class ConnectionState {
    public boolean active;
    public final d0_2 gate;
    public final C5.l_2 observer;

    public ConnectionState(d0_2 gate, C5.l_2 observer) {
        this.gate = gate;
        this.observer = observer;
    }
}
