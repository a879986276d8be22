// Stand-in for a shrunk library internal used only by ActionHandler.accept(Object), which no job reaches.
package f4;

public final class j_2 {
    public static byte[] f(long durationUs, K3.P_2 items) {
        return new byte[0];
    }
}
