// Stand-in for a shrunk library internal used only by ActionHandler.d(), which no job reaches.
package P2;

public class i_2 {}
