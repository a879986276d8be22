// Stand-in for a shrunk library internal used only by ActionHandler.accept(Object), which no job reaches.
package t1;

public class g_2 {
    public g_2(long timeUs, byte[] data) {}
}
