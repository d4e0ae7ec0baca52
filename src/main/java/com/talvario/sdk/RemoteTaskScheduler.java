package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NotMainThreadException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A manager for queueing and running network requests
 *
 */
public class RemoteTaskScheduler {
    /**
     * Every method that touches the queue or counters must run on the main thread. Tasks are
     * deduplicated by tag.
     */
    private static final String TAG = "RemoteTaskScheduler";

    public static RemoteTaskScheduler instance;
    public static synchronized RemoteTaskScheduler get(Context ctx) {
        if (instance == null)
            instance = new RemoteTaskScheduler(ctx);
        return instance;
    }

    /**
     * One entry per tag, kept for the scheduler's lifetime. active is true from enqueue until
     * taskEnded.
     */
    public final Map<String, TaskState> taskStates = new HashMap<>();

    public final Deque<AppServerAsyncTask<?,?>> pendingTasks = new ArrayDeque<>();

    public int runningCount = 0;

    public RemoteTaskScheduler(Context ctx) {
    }

    class TaskState {
        public boolean active = true;
        public long lastRunTime = 0;

        public TaskState() {}
    }

    /**
     * FORCED always enqueues. Otherwise a tag that is active or queued is skipped. With Delay.OK,
     * a tag is also skipped if its last non-forced run ended under 20000 Clock.now() units ago.
     * For example, ended at 100000 and now 115000 gives 15000 elapsed, so it is skipped.
     */
    public boolean runTask(AppServerAsyncTask<?,?> task, Delay delay, QueuedNetworkCallback<?> callback) {
        checkMainThread();
        TaskState s = taskStates.get(task.tag);
        if (s != null) {
            // task is already known
            if (delay == Delay.FORCED) {
                // launch the new one regardless of queued or recently run
                CLog.d(TAG, "Running " + task.tag + " because forced");
            } else if (s.active) {
                CLog.d(TAG, "Not running " + task.tag + " because currently active or in queue");
                if (callback != null) callback.skipped();
                return false;
            } else if (delay == Delay.OK) {
                long elapsed = Clock.now() - s.lastRunTime;
                if (elapsed < 20000) {
                    CLog.d(TAG, "Not running " + task.tag + " because recently ran");
                    if (callback != null) callback.skipped();
                    return false;
                }
            }
        } else {
            // task is not known
            taskStates.put(task.tag, new TaskState());
        }
        pendingTasks.addLast(task);
        if (callback != null) callback.enqueued();
        startNextTask();
        return true;
    }

    /**
     * No duplicate or recent-run check: the tag's state is reset and the task is always queued.
     */
    public void runUniqueTask(AppServerAsyncTask<?,?> task, QueuedNetworkCallback<?> callback) {
        checkMainThread();
        taskStates.put(task.tag, new TaskState());
        pendingTasks.addLast(task);
        if (callback != null) callback.enqueued();
        startNextTask();
    }

    private void startNextTask() {
        // Blocks only at 3 or more running, so at most three tasks run at once.
        if (2 < runningCount) {
            CLog.v(TAG, "Cannot run another concurrent task: too busy");
            return;
        }
        if (pendingTasks.size() == 0) {
            CLog.v(TAG, "Cannot run another concurrent task: no more tasks");
            return;
        }
        AppServerAsyncTask<?,?> t = pendingTasks.removeFirst();
        // Set again here because a FORCED task can be queued while its state is inactive.
        taskStates.get(t.tag).active = true;
        CLog.v(TAG, "Starting " + t.tag);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ++ runningCount;
    }

    // called on the main thread when a task completes
    public void taskEnded(String tag, boolean forced) {
        CLog.v(TAG, "taskEnded " + tag);
        checkMainThread();
        TaskState taskState = taskStates.get(tag);
        if (taskState == null) {
            // task was created not via this class, so nothing to do
            CLog.v(TAG, "Some other task ended " + tag);
            return;
        }
        // Throws if tasks end more often than they were started.
        -- runningCount;
        if (runningCount < 0)
            throw new IllegalStateException("RemoteTaskScheduler has negative number of tasks " + runningCount);

        taskState.active = false;
        if (!forced) {
            taskState.lastRunTime = Clock.now();
        }
        startNextTask();
    }

    // Throws unless called on the main thread
    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w(TAG, "checkMainThread");
            throw new NotMainThreadException();
        }
    }

}
