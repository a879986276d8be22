// Stand-in for a shrunk library internal used only by ActionHandler.b(Object), which no job reaches.
package q0;

import java.util.List;

public interface L_2 {
    void h(D_2 value);

    void v(c_2 value);

    void d(s0.c_2 value);

    void g(F_2 value);

    void o(List value);
}
