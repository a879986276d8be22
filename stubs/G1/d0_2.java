// Stand-in for a shrunk library internal used only by ConnectionState's gate field.
package G1;

public class d0_2 {}
