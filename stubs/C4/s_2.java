// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package C4;

public class s_2 {
    public s_2(Object target, Object payload, Object argument, int kind) {}
}
