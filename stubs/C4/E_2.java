// Stand-in for Firebase's RemoteMessage: the message bundle (n) and its data map, filled on first read (o).
package C4;

import android.os.Bundle;
import java.util.Map;

public final class E_2 {
    public final Bundle n;
    public Map<String, String> o;

    public E_2(Bundle bundle) {
        this.n = bundle;
    }
}
