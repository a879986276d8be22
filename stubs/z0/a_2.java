// Stand-in for a shrunk library internal used only by ActionHandler's two extra constructors, which no job calls.
package z0;

public class a_2 {}
