// Stand-in for a shrunk library internal used only by DispatchRunnable task 3 and the default branch, which no job runs.
package lists;

public class EffectListBuilder {
  public EffectList build() {
    return new EffectList();
  }
}
