// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package V2;

public class j_2 {
    public Object i;
}
