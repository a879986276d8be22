// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package S2;

public class a_2 {
    public static int e;
}
