// Stand-in for a shrunk library internal used only by ActionHandler.b(Object), which no job reaches.
package q0;

public class c_2 {}
