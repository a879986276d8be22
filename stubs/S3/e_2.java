// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package S3;

public class e_2 {
    public e_2(int kind) {}
}
