// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package S2;

public enum c_2 {
    MESSAGE_TOO_OLD
}
