// Stand-in for a shrunk library internal used only by ActionHandler.a(q0.b0_2), which no job reaches.
package G1;

public class k0_2 {
    public x0.d0_2 e;
}
