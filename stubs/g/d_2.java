// Stand-in for a shrunk library internal used only by ResultSupplier kind 1, which no job reaches.
package g;

public final class d_2 {
    public static String h(String first, String second) {
        return first + second;
    }
}
