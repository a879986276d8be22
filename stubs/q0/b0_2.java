// Stand-in for a shrunk library internal used only by ActionHandler.a(q0.b0_2), which no job reaches.
package q0;

public class b0_2 {
    public static b0_2 a(b0_2 value) {
        return value != null ? value : new b0_2();
    }
}
