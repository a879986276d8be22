/*
 * Tests that DispatchRunnable reports each run's outcome through its callback. A run whose event
 * backend name has no registry entry reports an exception, and once an entry is registered the run
 * reports null.
 */
package app.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DispatchRunnableTest {
    @Test
    public void scheduledEventReportsItsOutcomeToTheCallback() {
        scheduling.EventScheduler scheduler = new scheduling.EventScheduler();
        scheduler.guard = new store.EventStore();
        transport.EventContext event = new transport.EventContext();
        event.backendName = "cct";
        List<Exception> outcomes = new ArrayList<>();
        new DispatchRunnable(scheduler, event, outcomes::add, new transport.EventRecord()).run();
        assertTrue(outcomes.get(0) instanceof IllegalArgumentException);
        // This registers, under the event's backend name, a backend that returns its record
        // unchanged. The second run then reports null, after the first run reported an
        // IllegalArgumentException.
        scheduler.registry.put("cct", (backendimpl.DecoratingBackend) record -> record);
        new DispatchRunnable(scheduler, event, outcomes::add, new transport.EventRecord()).run();
        assertEquals(2, outcomes.size());
        assertNull(outcomes.get(1));
    }
}
