// Stand-in for a shrunk library internal used only by ActionHandler; declares its b(Object).
package t0;

public interface j_2 {
    void b(Object value);
}
