// Stand-in for a shrunk library internal used only by ActionHandler.e(long), which no job reaches.
package t0;

public final class v_2 {
    public static long j(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
