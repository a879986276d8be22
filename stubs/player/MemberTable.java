// Stand-in for a shrunk library internal used only by DispatchRunnable task 4, which no job runs.
package player;

import java.util.HashMap;

public class MemberTable {
  public final HashMap<Integer, Membership> byId = new HashMap<>();
}
