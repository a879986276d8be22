// Stand-in for a shrunk library internal used only by ActionHandler.accept(Object), which no job reaches.
package K3;

public class N_2 {
    public void a(Object element) {}
}
