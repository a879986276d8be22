// Stand-in for a shrunk library internal used only by ActionHandler; declares its c(View).
package R5;

import android.view.View;

public interface b_2 {
    boolean c(View view);
}
