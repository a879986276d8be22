// Stand-in for a shrunk library internal used only by ActionHandler; declares its accept(Object).
package t0;

public interface d_2 {
    void accept(Object value);
}
