/*
 * Checks TaskScheduler with tasks that count their own runs. Constructing a ScheduledTask
 * registers it under its name, but it runs only once enableTask is called. It then runs every
 * period until execute returns false, a task with the same name replaces it, or it is removed. An
 * invalid name, delay or period is logged as an error rather than thrown.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    private final TaskScheduler scheduler = new TaskScheduler(new a());

    @After
    public void tearDown() {
        // Cancels the scheduler so no task from one test keeps running into the next.
        scheduler.cancel();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, and returns quietly on timeout,
        // leaving the following assertions to report the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    private TaskScheduler.ScheduledTask counting(String name, AtomicInteger runs, int limit) {
        // Delay 0 and period 5. execute returns true, asking for another run, until the count
        // reaches limit. A limit of 3 gives runs 1 and 2 returning true and run 3 returning false,
        // then no more.
        return scheduler.new ScheduledTask(name, 0, 5) {
            @Override
            public boolean execute() {
                return runs.incrementAndGet() < limit;
            }
        };
    }

    @Test
    public void runsOnlyAfterEnableUntilExecuteReturnsFalse() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        counting("t", runs, 3);
        Thread.sleep(50);
        // Registered but not yet enabled, the task has not run.
        assertEquals(0, runs.get());
        assertTrue(scheduler.enableTask("t"));
        waitFor(() -> runs.get() >= 3);
        // The extra wait shows that no fourth run follows the false result.
        Thread.sleep(50);
        assertEquals(3, runs.get());
    }

    @Test
    public void sameNameReplacesAndRemoveStopsForGood() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        counting("t", first, Integer.MAX_VALUE);
        scheduler.enableTask("t");
        waitFor(() -> first.get() > 0);
        TaskScheduler.ScheduledTask replacement = counting("t", second, Integer.MAX_VALUE);
        int firstRuns = first.get();
        assertSame(replacement, scheduler.getTask("t"));
        // The replacement starts disabled, like any new task, and needs its own enableTask.
        scheduler.enableTask("t");
        waitFor(() -> second.get() > 2);
        assertEquals(firstRuns, first.get());
        assertTrue(scheduler.removeTask("t"));
        int secondRuns = second.get();
        // Once removed, the name is unknown, so enableTask reports false.
        assertFalse(scheduler.enableTask("t"));
        Thread.sleep(50);
        assertEquals(secondRuns, second.get());
        assertNull(scheduler.getTask("t"));
    }

    @Test
    public void invalidNameDelayOrPeriodIsLoggedNotThrown() {
        AtomicInteger runs = new AtomicInteger();
        counting("", runs, 1);
        scheduler.new ScheduledTask("d", -1, 5) { public boolean execute() { return true; } };
        scheduler.new ScheduledTask("p", 5, -1) { public boolean execute() { return true; } };
        assertNull(scheduler.getTask("d"));
        assertNull(scheduler.getTask("p"));
        // Three errors are logged, for the empty name, the negative delay and the negative period,
        // in that order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(a.TAG);
        assertEquals(3, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("Cannot add task. Invalid name", logs.get(0).msg);
        assertEquals("Cannot add task (p). Period/Delay invalid. Period = -1 Delay = 5", logs.get(2).msg);
    }
}
