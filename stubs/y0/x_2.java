// Stand-in for a shrunk library internal used only by ActionHandler.b(Object), which no job reaches.
package y0;

public class x_2 {
    public State n;

    /** Type of the n field, which the caller never names. */
    public static class State {
        public q0.D_2 L;
    }
}
