// Stand-in for a shrunk library internal used only by ResultSupplier kind 1, which no job reaches.
package C4;

public class y_2 {
    public Object o;
    public Object p;
}
