/*
 * Runs download work handed in by intents. Each start command carries a serialized StreamResolver,
 * an action code and two step limits, and the action code decides whether a worker is started,
 * paused, cancelled or deleted. Workers run on a fixed pool of three threads and are tracked in a
 * map keyed by the task's query, with a suffix added for the even action codes so the two code
 * families keep separate entries. When a tracked worker is paused, cancelled or deleted, its entry
 * is dropped, the service is stopped for that worker's request id, and the shared FileDownloader
 * is released once the map is empty.
 */
package com.galdarix.soundpop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.picasso.Target;

public class DownloadQueueService extends Service {
    public DownloadQueueService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static ArrayList<Target> tasks = new ArrayList<Target>();
    private BlockingQueue<Runnable> taskQueue;
    private ThreadPoolExecutor executor;
    // Running workers, keyed by the task's query plus a suffix that depends on the action kind
    private Map<String, DownloadWorker> tasksByKey;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued and running workers finish but accepts no new ones.
        executor.shutdown();
    }

    @Override
    public void onCreate() {
        taskQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are both 3, so at most three workers run at once and the rest wait
        // in the unbounded queue; the one-second keep-alive applies only to threads above the core
        // size, and there are none.
        executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, taskQueue);
        createNotificationChannel();
        tasksByKey = new HashMap<String, DownloadWorker>();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, so on older versions nothing is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = StringResources.getLocalizedString(this,
                    R.string.ForCombinedMadridNinthExtremely);
            String description = StringResources.getLocalizedString(this, R.string.MysenSoundedOfficersRehearsalsthe);
            // Low importance shows the channel's notifications without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(StringResources.getLocalizedString(this,
                    R.string.RankingSemifinalsTakeFeaturesInstance), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart that delivers no intent has nothing to act on, so it goes to the default
        // handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // forcedStep defaults to -1 and minStep to 1 when their extras are absent, and both are
        // written onto the task object that any new worker is built from.
        StreamResolver task = (StreamResolver) intent.getSerializableExtra(
                StringResources.getLocalizedString(this, R.string.AustraliaBiasOrganisationsWar));
        int action = intent.getIntExtra(StringResources.getLocalizedString(
                this, R.string.InterventionGivenRestrictingAffectedThem), 0);
        int forcedStep = intent.getIntExtra(StringResources.getLocalizedString(
                this, R.string.MinoritiesCenturyAwardingRevealing), -1);
        int minStep = intent.getIntExtra(StringResources.getLocalizedString(
                this, R.string.SangBstFlowersSeparatelyWeeks), 1);
        task.forcedStep = forcedStep;
        task.minStep = minStep;
        // Only start actions ask for redelivery, so a start whose process is killed comes back
        // with the same intent; every other action is answered as not sticky.
        int returnValue = START_NOT_STICKY;
        // Odd codes 1, 5, 7 and 9 and even codes 2, 6, 8 and 10 reach the same four operations,
        // and the parity only chooses the map-key suffix inside each one. Codes 3 and 4 and any
        // unknown code do nothing.
        switch (action) {
            case 1: {
                startTask(task, action, forcedStep, startId);
                returnValue = START_REDELIVER_INTENT;
                break;
            }
            case 5: {
                pauseTask(task, action);
                break;
            }
            case 7: {
                cancelTask(task, action);
                break;
            }
            case 9: {
                deleteTask(task, action);
                break;
            }
            case 2: {
                startTask(task, action, forcedStep, startId);
                returnValue = START_REDELIVER_INTENT;
                break;
            }
            case 6: {
                pauseTask(task, action);
                break;
            }
            case 8: {
                cancelTask(task, action);
                break;
            }
            case 10: {
                deleteTask(task, action);
                break;
            }
            case 3:
            case 4:
            default:
                break;
        }
        return returnValue;
    }

    /**
     * The downloader's foreground notification is removed and its service unbound only when no
     * worker is tracked any more; while one remains, it may still need them.
     */
    private void shutdownDownloaderIfIdle() {
        if (tasksByKey.size() == 0) {
            FileDownloader.getImpl().stopForeground(true);
            FileDownloader.getImpl().unBindServiceIfIdle();
        }
    }

    /**
     * Starting is idempotent per key: if a worker already exists for the query plus suffix,
     * nothing happens. Action 1 uses the bare query and any other start action appends the suffix
     * string, so query q with action 2 is stored under q followed by that string.
     */
    private void startTask(StreamResolver task, int action, int forcedStep, int startId) {
        DownloadWorker downloadWorker =
                tasksByKey.get(task.query + (action == 1 ?
                        AppState.empty : StringResources.getLocalizedString(this,
                        R.string.MarchJustQualify)));
        if (downloadWorker == null) {
            downloadWorker = new DownloadWorker(task,
                    action == 1, this, this, startId);
            tasksByKey.put(task.query + (action == 1 ?
                    AppState.empty : StringResources.getLocalizedString(this, R.string.MarchJustQualify)),
                    downloadWorker);
            // The worker is marked queued before it goes to the executor, which may begin running
            // it at once.
            downloadWorker.markQueued();
            executor.execute(downloadWorker);
        }
    }

    /**
     * Delete is the strongest stop: besides dropping the entry, it takes a pending worker off the
     * queue, cancels the worker and pauses its FileDownloader download by id.
     */
    private void deleteTask(StreamResolver task, int action) {
        if (task == null) {
            return;
        }
        DownloadWorker worker =
                tasksByKey.get(task.query + (action == 9 ?
                        AppState.empty : StringResources.getLocalizedString(this,
                        R.string.MarchJustQualify)));
        if (worker != null) {
            tasksByKey.remove(task.query + (action == 9 ?
                    AppState.empty : StringResources.getLocalizedString(this, R.string.MarchJustQualify)));
            executor.remove(worker);
            worker.cancel();
            FileDownloader.getImpl().pause(worker.downloadId);
            // This check runs after the removal, so deleting the last worker releases the
            // downloader.
            shutdownDownloaderIfIdle();
            // stopSelf with an id stops the service only if that id is the most recent start id,
            // so a newer start request keeps the service running.
            stopSelf(worker.requestId);
        }
    }


    /**
     * Pause only forgets the worker: it neither removes it from the executor queue nor cancels it.
     */
    void pauseTask(StreamResolver task, int action) {
        if (task == null) {
            return;
        }
        DownloadWorker worker =
                tasksByKey.get(task.query + (action == 5 ?
                        AppState.empty : StringResources.getLocalizedString(this,
                        R.string.MarchJustQualify)));
        if (worker != null) {
            tasksByKey.remove(task.query + (action == 5 ?
                    AppState.empty : StringResources.getLocalizedString(this,
                    R.string.MarchJustQualify)));
            shutdownDownloaderIfIdle();
            stopSelf(worker.requestId);
        }
    }

    /**
     * Cancel takes a still-pending worker off the executor queue, which has no effect on one
     * already running; it does not cancel the worker or pause its download.
     */
    void cancelTask(StreamResolver task, int action) {
        if (task == null) {
            return;
        }
        DownloadWorker worker =
                tasksByKey.get(task.query + (action == 7 ?
                        AppState.empty : StringResources.getLocalizedString(this,
                        R.string.MarchJustQualify)));
        if (worker != null) {
            tasksByKey.remove(task.query + (action == 7 ?
                    AppState.empty : StringResources.getLocalizedString(this,
                    R.string.MarchJustQualify)));
            executor.remove(worker);
            shutdownDownloaderIfIdle();
            stopSelf(worker.requestId);
        }
    }
}
