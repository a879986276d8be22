// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package W2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class h_2 {
    public Clock o;
    public Config q;

    public SQLiteDatabase a() {
        return null;
    }

    public void h(int count, S2.c_2 reason, String transportName) {}

    public static Object n(Cursor cursor, C4.s_2 mapper) {
        return null;
    }

    public Object c(S3.e_2 function) {
        return null;
    }

    /** Type of the o field, which the caller never names. */
    public interface Clock {
        long c();
    }

    /** Type of the q field, which the caller never names. */
    public static class Config {
        public long d;
    }
}
