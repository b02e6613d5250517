/*
 * Fetches a train feed in the background, stores it in Prefs, asks
 * NextTrainWidgetProvider.updateAll to redraw, and keeps one exact alarm that fires
 * NextTrainNotifyReceiver before the departure. The companion's enqueue functions queue the worker
 * as a 15-minute periodic job or as a one-time expedited run, either manual or automatic. doWork
 * records which kind of run this is and hands over to update. After a fetch, update passes the
 * departure to manageNotifications, which cancels through cancelExistingNotification and schedules
 * through scheduleExactNotification. Both of those build their PendingIntent on the same receiver
 * with request code 2001, so one finds the alarm the other set. Prefs holds the shared state: the
 * last JSON, the error and refreshing flags, and the scheduled notification's id and time.
 */
package dev.eldeza.android.widget

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.eldeza.android.R
import dev.eldeza.android.notify.NextTrainNotifyReceiver
import dev.eldeza.android.update.NotificationPermissionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime

/**
 * Each handled path in update ends in success or retry, never failure, so after a network or parse
 * error WorkManager backs off and runs the worker again.
 */
class NextTrainWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // enqueueNow passes true and enqueueSystemUpdate passes false. Periodic requests carry no
        // input data, so they read the default false and count as automatic updates.
        val isManual = inputData.getBoolean("manual", false)
        // The timestamp is taken before the fetch, so it marks the attempt even when the fetch
        // fails. setLastUpdated is written only after a successful fetch.
        val now = System.currentTimeMillis()
        if (isManual) {
            Prefs.setLastManualUpdated(applicationContext, now)
        } else {
            Prefs.setLastAutoUpdated(applicationContext, now)
        }
        update(applicationContext)
    }

    // Before Android 12, expedited work runs as a foreground service that shows this notification.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every call is allowed, because an existing channel with the same
        // id is kept.
        nm.createNotificationChannel(NotificationChannel(REFRESH_CHANNEL_ID, "Actualisation", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, REFRESH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_eldeza)
            .setContentTitle("Actualisation…")
            .build()
        return ForegroundInfo(REFRESH_NOTIFICATION_ID, notification)
    }

    /**
     * A blank body is handled like an error: the error flag is set and the run is retried. Each
     * exit path clears the refreshing flag and redraws the widgets, so a finished run never leaves
     * the widget showing that it is refreshing.
     */
    private suspend fun update(context: Context): Result {
        return try {
            val json = httpGet(WIDGET_FEED_URL)
            if (json.isBlank()) {
                Prefs.setLastError(context, true)
                Prefs.setRefreshing(context, false)
                NextTrainWidgetProvider.updateAll(context)
                return Result.retry()
            }
            // Stocker le JSON et mettre à jour l'UI
            Prefs.setLastJson(context, json)
            // The JSON must be stored before manageNotifications runs, because it reads the header
            // id back through Prefs.getLastJson rather than from this header.
            Prefs.setLastError(context, false)
            Prefs.setRefreshing(context, false)
            Prefs.setLastUpdated(context, System.currentTimeMillis())

            // Programmer/annuler notification exacte selon les préférences
            val header = Json.decodeHeader(json)
            // Only a header with a departure date touches the alarm. A null header or a null date
            // leaves any scheduled alarm and the recorded id as they are.
            header?.departureDate?.let { depIso ->
                manageNotifications(context, depIso)
            }

            // Widgets are redrawn before the update check. That check's exceptions are swallowed,
            // so a failing check cannot turn this successful fetch into a retry.
            NextTrainWidgetProvider.updateAll(context)
            // Vérification des mises à jour (silencieuse)
            try { dev.eldeza.android.update.UpdateChecker.checkAndNotify(context) } catch (_: Exception) {}
            Result.success()
        } catch (e: Exception) {
            // Any exception from the fetch, the Prefs writes or header parsing lands here. JSON
            // stored by an earlier run is not cleared.
            Prefs.setLastError(context, true)
            Prefs.setRefreshing(context, false)
            NextTrainWidgetProvider.updateAll(context)
            Result.retry()
        }
    }

    /**
     * Reschedules only when the stored header id differs from the id recorded with the last alarm,
     * or when no id is recorded. For example, a recorded "A" and a fetched "A" leave the alarm
     * alone, while a fetched "B" cancels it and schedules again. While the recorded id is null or
     * blank, every run reschedules.
     */
    private fun manageNotifications(context: Context, depIso: String) {
        try {
            val current = Prefs.getLastJson(context)?.let { Json.decodeHeader(it)?.id }
            val scheduledId = Prefs.getNextNotificationId(context)
            val shouldReschedule = (current != scheduledId) || scheduledId.isNullOrBlank()
            if (shouldReschedule) {
                cancelExistingNotification(context)
                // Instant.parse accepts only an ISO-8601 instant, such as one ending in Z. A
                // rejected value throws after the old alarm is already cancelled, and the outer
                // catch then clears both the time and the id.
                val depInstant = Instant.parse(depIso)
                val minutesBefore = Prefs.getNotificationMinutesBefore(context)
                // For example, a departure at 08:30Z with 10 minutes before gives a trigger at
                // 08:20Z. A trigger already in the past schedules nothing and records 0. When no
                // alarm could be set (no permission), the id is not recorded, so the next run tries again.
                val notifyAt = depInstant.minusSeconds(minutesBefore * 60L).toEpochMilli()
                if (notifyAt > System.currentTimeMillis()) {
                    if (!scheduleExactNotification(context, depIso, notifyAt)) return
                    Prefs.setNextNotificationTime(context, notifyAt)
                } else {
                    Prefs.setNextNotificationTime(context, 0L)
                }
                // The id is recorded even when the trigger was already past, so later runs do not
                // reconsider the same departure.
                Prefs.setNextNotificationId(context, current)
            }
        } catch (e: Exception) {
            // Filet de sécurité: si la planification échoue, s'assurer que rien ne reste
            Prefs.setNextNotificationTime(context, 0L)
            // A null id makes shouldReschedule true on the next run.
            Prefs.setNextNotificationId(context, null)
        }
    }

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null and never creates one, so with no
     * alarm pending only the stored time is reset. Extras take no part in PendingIntent matching,
     * so request code 2001 on this receiver finds the alarm whatever its title and text.
     */
    private fun cancelExistingNotification(context: Context) {
        try {
            val intent = Intent(context, NextTrainNotifyReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                context,
                2001,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pi != null) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                // Cancelling the PendingIntent itself as well makes a later FLAG_NO_CREATE lookup
                // return null.
                pi.cancel()
            }
            Prefs.setNextNotificationTime(context, 0L)
        } catch (_: Exception) {}
    }

    /**
     * Returns true only after the alarm has been set. A false result tells manageNotifications to
     * leave the id unrecorded, so the next run tries again.
     */
    private fun scheduleExactNotification(context: Context, depIso: String, triggerMs: Long): Boolean {
        return try {
            // Vérifier permission notifications (Android 13+)
            if (Build.VERSION.SDK_INT >= 33 && androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Ouvrir l'activité de demande de permission
                try {
                    val intent = Intent(context, NotificationPermissionActivity::class.java)
                    // Starting an activity from a context that is not an activity, such as this
                    // worker's application context, requires FLAG_ACTIVITY_NEW_TASK.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } catch (_: Exception) {}
                return false
            }
            // Android 12+: alarmes exactes possibles si autorisées
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= 31) {
                // Without the exact-alarm permission this returns false and sets no alarm.
                if (!am.canScheduleExactAlarms()) return false
            }
            // Construire le texte à afficher
            val depInstant = Instant.parse(depIso)
            // With the device zone at UTC+1, a departure at 08:30Z shows as 09:30.
            val time = ZonedDateTime.ofInstant(depInstant, java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.FRANCE))
            // update stored this JSON just before calling manageNotifications, so the header
            // describes the current fetch.
            val json = Prefs.getLastJson(context)
            val header = json?.let { Json.decodeHeader(it) }
            val dest = header?.destinationLabel.orEmpty()
            val coach = header?.coachNumber
            val seat = header?.seatNumber
            // Coach and seat replace the generic title only when both are non-empty.
            val title = if (!coach.isNullOrEmpty() && !seat.isNullOrEmpty()) {
                "Voiture $coach • Siège $seat"
            } else {
                "Prochain train"
            }
            val number = header?.trainNumber
            // For example, number 123 with destination X gives "Train 123 à 09:30 → X". With
            // neither number nor destination, the text is just "à 09:30".
            val text = buildString {
                append(if (!number.isNullOrEmpty()) "Train $number " else "")
                append("à ")
                append(time)
                if (dest.isNotEmpty()) append(" → ").append(dest)
            }
            val intent = Intent(context, NextTrainNotifyReceiver::class.java)
            intent.putExtra("title", title)
            intent.putExtra("text", text)
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the receiver
            // gets the newest title and text.
            val pi = PendingIntent.getBroadcast(
                context,
                2001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP takes wall-clock milliseconds, matching toEpochMilli, and the alarm may
            // fire while the device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            true
        } catch (_: Exception) {
            // Clearing the id here means the next run reschedules. The false result also stops
            // manageNotifications from recording a new id.
            Prefs.setNextNotificationTime(context, 0L)
            Prefs.setNextNotificationId(context, null)
            false
        }
    }

    companion object {
        private const val REFRESH_CHANNEL_ID = "refresh"
        private const val REFRESH_NOTIFICATION_ID = 2002
        const val WIDGET_FEED_URL = "https://appstore.example/app/eldeza/api/header.php"

        /** The system property eldeza.appstore, when set, takes the place of https://appstore.example. */
        fun appStoreUrl(url: String): String =
            System.getProperty("eldeza.appstore")?.let { url.replace("https://appstore.example", it) } ?: url

        /**
         * Connecting and reading each time out after 8 seconds, and the URL first passes through
         * appStoreUrl.
         */
        fun httpGet(urlStr: String): String {
            val url = URL(appStoreUrl(urlStr))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
            }
            // A 4xx or 5xx reply makes inputStream throw, which update() treats as a retry;
            // disconnect releases the socket either way.
            try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    return reader.readText()
                }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Fifteen minutes is WorkManager's minimum periodic interval. With the UPDATE policy, an
         * existing schedule under this name takes the new request's settings without being
         * cancelled.
         */
        fun enqueuePeriodic(context: Context) {
            val req = PeriodicWorkRequest.Builder(
                NextTrainWorker::class.java,
                Duration.ofMinutes(15)
            ).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "next-train-refresh",
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
        }

        /**
         * The run is expedited and falls back to ordinary work when the expedited quota is spent.
         * enqueue is not unique, so repeated calls queue separate runs.
         */
        fun enqueueNow(context: Context) {
            val req = OneTimeWorkRequest.Builder(NextTrainWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(Data.Builder().putBoolean("manual", true).build())
                .build()
            WorkManager.getInstance(context).enqueue(req)
        }

        /**
         * Differs from enqueueNow only in passing manual as false, so doWork records an automatic
         * update time.
         */
        fun enqueueSystemUpdate(context: Context) {
            val req = OneTimeWorkRequest.Builder(NextTrainWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(Data.Builder().putBoolean("manual", false).build())
                .build()
            WorkManager.getInstance(context).enqueue(req)
        }
    }

    /**
     * Adds nothing to SystemJobService, the service through which WorkManager runs its jobs on
     * JobScheduler.
     */
    class Starter : androidx.work.impl.background.systemjob.SystemJobService()
}
