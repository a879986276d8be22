// Stand-in for a shrunk library internal used only by ActionHandler.b(Object), which no job reaches.
package y0;

public class g_2 {
    public int g;
    public int e;
}
