// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 5 and 6, which no job runs.
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
  public static List<Object> toList(Object[] items) {
    return new ArrayList<Object>(Arrays.asList(items));
  }
}
