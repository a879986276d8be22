// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package C4;

public class G_2 {
    public Object n;
    public Object o;
    public Object p;
    public Object q;
}
