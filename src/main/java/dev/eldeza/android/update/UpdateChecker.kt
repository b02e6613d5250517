package dev.eldeza.android.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import dev.eldeza.android.R
import dev.eldeza.android.widget.NextTrainWorker
import dev.eldeza.android.widget.Prefs

/**
 * Asks the app-store server for the newest version of the app and tells the user when it is newer
 * than the installed one.
 */
object UpdateChecker {
  const val VERSION_URL = "https://appstore.example/app/eldeza/api/version.php"
  const val DOWNLOAD_URL = "https://appstore.example/app/eldeza/api/download.php?version="
  private const val CHANNEL_ID = "updates"
  private const val NOTIFICATION_ID = 1002

  fun canNotify(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
      (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

  /** Runs on the worker's thread: the request blocks. */
  fun checkAndNotify(context: Context) {
    val remote = NextTrainWorker.httpGet(VERSION_URL).trim()
    val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    if (compareVersions(remote, installed) <= 0) {
      Prefs.setPendingUpdateVersion(context, null)
      return
    }
    Prefs.setPendingUpdateVersion(context, remote)
    if (!canNotify(context)) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT))
    val open = Intent(context, UpdaterActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("remote_version", remote)
    val pi = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_eldeza)
      .setContentTitle("Mise à jour disponible")
      .setContentText("Version $remote : touchez pour l'installer")
      .setContentIntent(pi)
      .setAutoCancel(true)
      .build()
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
  }

  /** Compares dotted versions number by number: "1.10.0" is newer than "1.9.2". */
  private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
      val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }
}
