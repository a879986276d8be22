// Stand-in for a shrunk library internal used only by ActionHandler; declares its d().
package X2;

public interface b_2 {
    Object d();
}
