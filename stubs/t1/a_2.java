// Stand-in for a shrunk library internal used only by ActionHandler.accept(Object), which no job reaches.
package t1;

public class a_2 {
    public K3.P_2 a;
    public long b;
    public long c;
}
