/*
 * Holds a typed message codec scope with a primary and a secondary string, all fixed at
 * construction.
 */
package app.media;

import app.util.TypedMessageCodec;

public final class RequestKey {
    public final String primary;
    public final TypedMessageCodec scope;
    public final String secondary;

    public RequestKey(TypedMessageCodec scope, String primary, String secondary) {
        this.scope = scope;
        this.primary = primary;
        this.secondary = secondary;
    }
}
