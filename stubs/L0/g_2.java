// Stand-in for a shrunk library internal used only by ActionHandler.b(Object) and its load-error constructor, which no job reaches.
package L0;

public class g_2 {
    public Object n;
}
