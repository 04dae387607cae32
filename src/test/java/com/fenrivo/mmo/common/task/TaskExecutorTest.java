/*
 * Checks when and in what order TaskExecutor runs the tasks it is given. A task is a receiver, an
 * event and a delay. Time comes from an overridden now() that reads a field the test moves by
 * hand, and nothing runs until execute() is called. Removals and additions made by tasks during a
 * batch are also covered.
 */
package com.fenrivo.mmo.common.task;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskExecutorTest {
    /**
     * The executor's clock in milliseconds; tests advance it directly instead of sleeping.
     */
    private long clock = 1000;
    /**
     * now() is package-private, so a subclass in this package can replace the system clock.
     */
    private final TaskExecutor executor = new TaskExecutor() {
        @Override
        long now() {
            return clock;
        }
    };
    private final List<String> log = new ArrayList<>();

    private EventReceiver receiver(String name) {
        // Each entry is the receiver's name followed by the event type, for example "a13".
        return e -> log.add(name + e.getEventType());
    }

    @Test
    void runsDueTasksInTimeOrderAndInputFirst() {
        EventReceiver a = receiver("a");
        // At clock 1000 this task is due at 2000.
        executor.addTask(a, new Event(13), 1000);
        executor.addTask(a, new Event(1), 0);
        executor.addTask(a, new Event(2), 0);
        // Delay -1 runs ahead of the delay-0 tasks, and the two delay-0 tasks keep the order they
        // were added in.
        executor.addTask(a, new Event(3), -1);
        // Due at 1060, so it isn't run at 1000 but is run at 1999.
        executor.addTask(a, new Event(4), 60);
        executor.execute();
        assertEquals(List.of("a3", "a1", "a2"), log);
        clock += 999;
        executor.execute();
        assertEquals(List.of("a3", "a1", "a2", "a4"), log);
        // At exactly 2000 the task due at 2000 runs, so a due time equal to now counts.
        clock += 1;
        executor.execute();
        assertEquals("a13", log.get(4));
    }

    @Test
    void removalReleaseAndRescheduling() {
        EventReceiver a = receiver("a");
        EventReceiver b = receiver("b");
        Event tick = new Event(13);
        executor.addTask(a, tick, 0);
        executor.addTask(b, tick, 0);
        executor.addTask(a, new Event(17), 0);
        executor.addTask(a, new Event(17), 10);
        // Removing by receiver and event instance leaves b's task with the same event in place.
        executor.removeTask(a, tick);
        // Removing by receiver and event type drops a's due task of type 17.
        executor.removeTask(a, 17);
        executor.execute();
        assertEquals(List.of("b13"), log);

        // A removal made by an earlier task of the same batch still stops a later one, and a
        // task added meanwhile waits for the next frame.
        log.clear();
        executor.addTask(e -> {
            executor.removeTask(b, 13);
            executor.addTask(a, new Event(5), 0);
            return true;
        }, new Event(0), 0);
        executor.addTask(b, tick, 0);
        executor.execute();
        // b's tick was removed mid-batch by the first task, and a5 was added during the batch, so
        // nothing is logged yet.
        assertEquals(List.of(), log);
        executor.execute();
        assertEquals(List.of("a5"), log);

        executor.addTask(e -> {
            // After release(), neither a6 from this batch nor anything on the next execute() runs.
            executor.release();
            return true;
        }, new Event(0), 0);
        executor.addTask(a, new Event(6), 0);
        executor.execute();
        executor.execute();
        assertEquals(List.of("a5"), log);
    }
}
