/*
 * Bundles a mutable active flag with a gate and a Flutter method-channel result, both fixed at
 * construction.
 */
package app.media;

import G1.d0_2;

public final class ConnectionState {
    public boolean active;
    public final d0_2 gate;
    public final io.flutter.plugin.common.MethodChannel.Result observer;

    public ConnectionState(d0_2 gate, io.flutter.plugin.common.MethodChannel.Result observer) {
        this.gate = gate;
        this.observer = observer;
    }
}
