package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
* Timer that keeps repeating tasks by name; a task only runs its work while enabled.
*/
class TaskScheduler extends Timer
{
private Map<String, ScheduledTask> tasks = null;

private a logger = null;

abstract class ScheduledTask extends TimerTask
{
private volatile boolean running = false;
private Object lock = new Object();

public ScheduledTask(String name, long period)
{
// The period also serves as the first delay.
schedule(name, period, period);
}

public ScheduledTask(String name, long delay, long period)
{
schedule(name, delay, period);
}

private void schedule(String name, long delay, long period)
{
try {
if (name != null && !name.isEmpty()) {
if (delay >= 0 && period > 0) {
// Cancels any task already under this name, so each name maps to one scheduled timer task.
removeTask(name);
tasks.put(name, this);

// Schedule a job for the specified delay, in milliseconds, with the
// specified period
TaskScheduler.this.schedule(this, delay, period);
} else {
// A negative delay or a period below 1 is logged, not thrown. The task is neither kept nor scheduled.
logger.a('E', "Cannot add task (%s). Period/Delay invalid. Period = %d Delay = %d", new Object[]{name, period, delay});
}
} else {
logger.a('E', "Cannot add task. Invalid name", new Object[0]);
}
} catch (Exception ex) {
logger.a(ex, 'E', "Exception while initializing scheduler name(%s)", new Object[]{name});
}
}

@Override
public void run() {
synchronized(lock) {
// The timer fires from scheduling on, but work runs only after enableTask. When execute returns
// false, later ticks do nothing until the task is enabled again.
if (running)
if (!execute()) running = false;
}
}

public abstract boolean execute();
}

public TaskScheduler(a logger)
{
this.logger = logger;
tasks = new HashMap<String, ScheduledTask>();
}

public ScheduledTask getTask(String name)
{
return tasks.get(name);
}

public boolean enableTask(String name)
{
ScheduledTask task = tasks.get(name);
if (task != null) {
if (!task.running) task.running = true;
return true;
}

return false;
}

public boolean removeTask(String name)
{
ScheduledTask task = tasks.get(name);
if (task != null) {
// Takes the task's lock, so a run in progress finishes before the task is stopped and cancelled.
synchronized(task.lock) {
task.running = false;
task.cancel();
}

tasks.remove(name);
this.purge(); // Removes cancelled tasks from the timer task queue to allow them to be garbage collected

return true;
}

return false;
}
}
