// Stand-in for a shrunk library internal used only by DispatchRunnable's default branch, which no job runs.
package lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FrozenList {
  private final List<Object> items;

  private FrozenList(List<Object> items) {
    this.items = items;
  }

  public static FrozenList copyOf(Collection<?> source) {
    return new FrozenList(new ArrayList<Object>(source));
  }
}
