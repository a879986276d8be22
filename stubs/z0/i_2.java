// Stand-in for a shrunk library internal used only by ActionHandler.b(Object), which no job reaches.
package z0;

public class i_2 {
    public int x;
    public int y;
    public q0.I_2 n;
    public Object v;
}
