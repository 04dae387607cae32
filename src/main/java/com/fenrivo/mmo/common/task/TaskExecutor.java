package com.fenrivo.mmo.common.task;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

import java.util.ArrayList;

/**
 * Delayed event queue. Tasks may be added from any thread; execute() runs on the render thread
 * once a frame and hands every task that has come due to its receiver, earliest first, and in
 * the order they were added when due at the same time.
 */
public class TaskExecutor {
    /**
     * Time scale shared by the delays here and the sprite modifiers; 1 is real time.
     */
    private final double speed = 1.0;
    /**
     * Sorted by due time; equal times keep the order of adding.
     */
    private final ArrayList<Task> tasks = new ArrayList<>();
    /**
     * The tasks execute() is handing out right now, so a removal made meanwhile still stops them.
     */
    private ArrayList<Task> running = new ArrayList<>();

    private static class Task {
        final EventReceiver receiver;
        final Event event;
        final long due;
        boolean cancelled;

        Task(EventReceiver receiver, Event event, long due) {
            this.receiver = receiver;
            this.event = event;
            this.due = due;
        }
    }

    /**
     * A delay of 0 runs the task at the next execute(). A negative delay (input events pass -1)
     * also does, ahead of the tasks added at the same moment with 0.
     */
    public synchronized void addTask(EventReceiver receiver, Event event, long delay) {
        long due = now() + (long) (delay * speed);
        int i = tasks.size();
        while (i > 0 && tasks.get(i - 1).due > due) {
            i--;
        }
        tasks.add(i, new Task(receiver, event, due));
    }

    /**
     * Drops the receiver's pending tasks whose event has this type code.
     */
    public synchronized void removeTask(EventReceiver receiver, int eventType) {
        remove(receiver, null, eventType);
    }

    /**
     * Drops the receiver's pending tasks carrying this very event object.
     */
    public synchronized void removeTask(EventReceiver receiver, Event event) {
        remove(receiver, event, 0);
    }

    private void remove(EventReceiver receiver, Event event, int eventType) {
        for (Task t : running) {
            t.cancelled |= matches(t, receiver, event, eventType);
        }
        tasks.removeIf(t -> matches(t, receiver, event, eventType));
    }

    private static boolean matches(Task t, EventReceiver receiver, Event event, int eventType) {
        return t.receiver == receiver && (event != null ? t.event == event : t.event.getEventType() == eventType);
    }

    /**
     * Tasks added while this runs wait for the next call, so a receiver that re-schedules itself
     * with delay 0 runs once a frame.
     */
    public void execute() {
        ArrayList<Task> due = new ArrayList<>();
        synchronized (this) {
            long now = now();
            while (!tasks.isEmpty() && tasks.get(0).due <= now) {
                due.add(tasks.remove(0));
            }
            running = due;
        }
        for (Task t : due) {
            boolean cancelled;
            synchronized (this) {
                cancelled = t.cancelled;
            }
            if (!cancelled) {
                t.receiver.onEvent(t.event);
            }
        }
        synchronized (this) {
            running = new ArrayList<>();
        }
    }

    /**
     * Drops every task, including the rest of a batch being executed.
     */
    public synchronized void release() {
        for (Task t : running) {
            t.cancelled = true;
        }
        tasks.clear();
    }

    public double getSpeed() {
        return speed;
    }

    long now() {
        return System.currentTimeMillis();
    }
}
