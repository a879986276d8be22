// Stand-in for a shrunk library internal used only by DispatchRunnable task 15, which no job runs.
package fonts;

public class FontConfig {
  public FontLoader loader;
}
