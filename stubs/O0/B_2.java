// Stand-in for a shrunk library internal used only by ActionHandler's load-error constructor, which no job calls.
package O0;

public class B_2 {}
