// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package V2;

public class k {
    public Object b;
    public Scheduler c;

    /** Type of the c field, which the caller never names. */
    public interface Scheduler {
        void a(P2.i_2 context, int attempt, boolean force);
    }
}
