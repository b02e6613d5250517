package dev.eldeza.android.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import dev.eldeza.android.R

/**
 * Posts the notification whose "title" and "text" extras it is sent: by the "Send Notification"
 * button, the launcher shortcut, the test alarm and the departure alarm.
 */
class NextTrainNotifyReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Prochain train", NotificationManager.IMPORTANCE_HIGH))
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_eldeza)
      .setContentTitle(intent.getStringExtra("title"))
      .setContentText(intent.getStringExtra("text"))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .build()
    // Without the notification permission the system drops it; nothing else is to be done here.
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
  }

  companion object {
    private const val CHANNEL_ID = "next_train"
    private const val NOTIFICATION_ID = 1001
  }
}
