// Stand-in for a shrunk library internal used only by ActionHandler.a(q0.b0_2), which no job reaches.
package h0;

public class G_2 {
    public Object n;
}
