// Stand-in for a shrunk library internal used only by ActionHandler.e(long), which no job reaches.
package W0;

public class v_2 {
    public int e;
    public long j;
}
