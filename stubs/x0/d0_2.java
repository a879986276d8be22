// Stand-in for a shrunk library internal used only by ActionHandler; declares its a(q0.b0_2).
package x0;

public interface d0_2 {
    void a(q0.b0_2 value);
}
