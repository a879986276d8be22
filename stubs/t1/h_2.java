// Stand-in for a shrunk library internal used only by ActionHandler.accept(Object), which no job reaches.
package t1;

import java.util.ArrayList;

public class h_2 {
    public final ArrayList<g_2> c = new ArrayList<>();
    public long j;

    public void b(g_2 sample) {}
}
