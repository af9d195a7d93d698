/*
 * Rebuilds the armed reminder alarms in the background. enqueue places a one-shot request under a
 * single unique name. doWork logs a start entry, asks AlarmScheduler to reschedule with the worker
 * caller tag, and then logs either success with the elapsed milliseconds or failure with the
 * exception message. A failure returns Result.failure, so WorkManager does not retry; the next
 * enqueue tries again.
 */
package cn.zenvirex.dailyschedule.schedulelib.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.AlarmScheduler;

/**
 * 重建提醒闹钟队列（一次性唯一任务）；由哨兵闹钟与提醒触发后入队。
 */
public class RebuildAlarmQueueWorker extends Worker {

    private static final String TAG = "RebuildAlarmQueueWorker";
    /**
     * Every enqueue uses this name, so all requests share one unique-work slot.
     */
    private static final String UNIQUE_WORK_NAME = "rebuild_alarm_queue";

    /**
     * REPLACE: a rebuild asked for while one is queued runs once, with the newest data.
     */
    public static void enqueue(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(RebuildAlarmQueueWorker.class).build());
    }

    public RebuildAlarmQueueWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ScheduleEventLogRepository eventLog = ScheduleEventLogRepository.from(context);
        // Wall-clock start time; the success entry records now minus this value in milliseconds.
        long startAt = System.currentTimeMillis();
        eventLog.logWorkerStarted();
        try {
            AlarmScheduler.reschedule(context, AlarmScheduler.CALLER_WORKER);
            eventLog.logWorkerSuccess(System.currentTimeMillis() - startAt);
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "rebuild failed", e);
            // getMessage can be null, for example for exceptions thrown without text.
            eventLog.logWorkerFailed(e.getMessage());
            return Result.failure();
        }
    }
}
