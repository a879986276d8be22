// Stand-in for a shrunk library internal used only by ActionHandler; declares its e(long).
package W0;

public interface g_2 {
    long e(long timestampUs);
}
