/*
 * Renders a home-screen widget from a cached JSON header and restyles it on each redraw. Lifecycle
 * callbacks schedule NextTrainWorker jobs, and each drawn widget carries a tap broadcast that
 * comes back into onReceive. A single tap marks the widget as refreshing, redraws it, enqueues
 * immediate work and may open a permission or updater screen; a quick second tap opens the quick
 * actions instead. Prefs holds the shared state: cached JSON, refreshing flag, error flag, last
 * update time, colors and the last tap time per widget.
 */
package dev.eldeza.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.work.WorkManager

import dev.eldeza.android.R
import dev.eldeza.android.actions.QuickActionsActivity
import dev.eldeza.android.update.NotificationPermissionActivity
import dev.eldeza.android.update.UpdateChecker
import dev.eldeza.android.update.UpdaterActivity

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class NextTrainWidgetProvider : AppWidgetProvider() {

  /**
   * Runs when the first instance is placed; it schedules both background jobs before anything is
   * drawn.
   */
  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    NextTrainWorker.enqueuePeriodic(context)
    NextTrainWorker.enqueueSystemUpdate(context)
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    // Runs when the last instance is removed; the name given here must match the unique work name
    // used when the job was enqueued.
    WorkManager.getInstance(context).cancelUniqueWork("next-train-refresh")
  }

  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    NextTrainWorker.enqueuePeriodic(context)
    NextTrainWorker.enqueueSystemUpdate(context)
    // This redraws every instance of this provider, not only those in appWidgetIds.
    updateAll(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    // Only the tap broadcast built in update is handled; other actions just reach the superclass.
    if (intent.action == "dev.eldeza.android.widget.REFRESH") {
      val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
      val now = SystemClock.elapsedRealtime()
      val last = Prefs.getLastClick(context, appWidgetId)
      val delta = now - last
      // Taps 1 to 500 ms apart count as a double tap: taps at 10000 and 10300 give 300 (double),
      // while 10000 and 10700 give 700 (single); zero or negative deltas are never double.
      val isDouble = delta in 1..500
      // The time is stored even on a double tap, so a third quick tap is measured against the
      // second one.
      Prefs.setLastClick(context, appWidgetId, now)
      if (isDouble) {
        try {
          val i = Intent(context, QuickActionsActivity::class.java)
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(i)
        } catch (_: Exception) {}
        // Returning here skips the refresh, so a double tap only opens the quick actions.
        return
      }

      // The flag is set before redrawing so the status shows "Actualisation…" and the background
      // is tinted at once.
      Prefs.setRefreshing(context, true)
      updateAll(context)
      NextTrainWorker.enqueueNow(context)

      // The notification permission is only checked at runtime from API 33; older devices count it
      // as granted.
      val needsNotifyPermission = if (Build.VERSION.SDK_INT >= 33) {
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
      } else false
      val needsInstallPermission = !context.packageManager.canRequestPackageInstalls()

      // If either permission is missing the gate activity opens; the pending-update path runs only
      // when both are granted.
      if (needsNotifyPermission || needsInstallPermission) {
        try {
          val gate = Intent(context, NotificationPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(gate)
        } catch (_: Exception) {}
      } else {
        val pending = Prefs.getPendingUpdateVersion(context)
        if (!pending.isNullOrBlank()) {
          // If canNotify throws, the result counts as granted, so the updater is not opened.
          val permGranted = try { UpdateChecker.canNotify(context) } catch (_: Exception) { true }
          // The updater opens only when notifications cannot be shown, and it receives the pending
          // version as "remote_version".
          if (!permGranted) {
            val updater = Intent(context, UpdaterActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            updater.putExtra("remote_version", pending)
            try { context.startActivity(updater) } catch (_: Exception) {}
          }
        }
      }
    }
  }

  companion object {
    /**
     * Replaces the alpha byte and keeps RGB: alpha 0.13 gives (255 × 0.13) = 33 = 0x21, so
     * 0xFF3366CC becomes 0x213366CC.
     */
    private fun applyAlpha(color: Int, alpha: Float): Int {
      val a = (0xFF * alpha).toInt() shl 24
      val rgb = color and 0x00FFFFFF
      return a or rgb
    }
    /**
     * With no placed instances, the id array is empty and nothing is drawn.
     */
    fun updateAll(context: Context) {
      val mgr = AppWidgetManager.getInstance(context)
      val cn = ComponentName(context, NextTrainWidgetProvider::class.java)
      val ids = mgr.getAppWidgetIds(cn)
      for (id in ids) update(context, mgr, id)
    }

    /**
     * Builds a fresh RemoteViews on every call, which fully replaces what that widget showed
     * before.
     */
    fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      val views = RemoteViews(context.packageName, R.layout.widget_next_train)

      val last = Prefs.getLastJson(context)
      val header = last?.let { Json.decodeHeader(it) }
      // With no cache, every redraw marks refreshing and enqueues immediate work again.
      if (last == null) {
        Prefs.setRefreshing(context, true)
        NextTrainWorker.enqueueNow(context)
      }
      // This is read after the flag may have been set above, so the first empty draw already shows
      // the refreshing status.
      val isRefreshing = Prefs.isRefreshing(context)

      val err = Prefs.getLastError(context)
      val ts = Prefs.getLastUpdated(context)

      if (header != null) {
        val main = Prefs.getMainTextColor(context)
        val sec = Prefs.getSecondaryTextColor(context)
        val highlight = Prefs.getHighlightTextColor(context)
        val warning = Prefs.getWarningColor(context)

        // Apply text colors
        views.setTextColor(R.id.date, main)
        views.setTextColor(R.id.time, highlight)
        views.setTextColor(R.id.dest, main)
        views.setTextColor(R.id.seat, main)
        views.setTextColor(R.id.extra_left, main)

        // Format date and time as French strings if possible
        val depIso = header.departureDate
        // Instant.parse needs an ISO-8601 instant; a blank value or a parse failure falls back to
        // the pre-formatted dateFr and timeFr.
        if (!depIso.isNullOrBlank()) {
          try {
            val instant = Instant.parse(depIso)
            val zdt = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())
            val locale = Locale.FRANCE
            val dfDate = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", locale)
            val dfTime = DateTimeFormatter.ofPattern("HH:mm", locale)
            val dateStr = zdt.format(dfDate)
            // Capitalises each space-separated word, so French day and month names start with a
            // capital letter; numbers are unchanged.
            val dateCap = dateStr.split(' ').joinToString(" ") { word ->
              if (word.isNotEmpty()) word.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(locale) else c.toString() } else word
            }
            views.setTextViewText(R.id.date, dateCap)
            views.setTextViewText(R.id.time, zdt.format(dfTime))
          } catch (_: Exception) {
            views.setTextViewText(R.id.date, header.dateFr)
            views.setTextViewText(R.id.time, header.timeFr)
          }
        } else {
          views.setTextViewText(R.id.date, header.dateFr)
          views.setTextViewText(R.id.time, header.timeFr)
        }

        views.setTextViewText(R.id.dest, "\u2192 ${header.destinationLabel ?: ""}")

        val coach = header.coachNumber ?: "?"
        val seat = header.seatNumber ?: "?"
        val fullText = "Voiture $coach \u2022 Si\u00e8ge $seat"
        val ss = SpannableString(fullText)

        val choice = header.choiceNumber
        // Coach and seat numbers use the highlight color when choiceNumber is null or 1, and the
        // warning color otherwise.
        val numColor = if (choice == null || choice == 1) highlight else warning

        val coachIndex = fullText.indexOf(coach)
        if (coachIndex >= 0) {
          ss.setSpan(ForegroundColorSpan(numColor), coachIndex, coachIndex + coach.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The search starts after the coach number so an equal seat value is not matched on it:
        // with coach "3" and seat "3", the coach is at 8 and the seat is found at 18.
        val seatIndex = fullText.indexOf(seat, startIndex = coachIndex + coach.length)
        if (seatIndex >= 0) {
          ss.setSpan(ForegroundColorSpan(numColor), seatIndex, seatIndex + seat.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        views.setTextViewText(R.id.seat, ss)

        val extras = buildString {
          header.spaceType?.let { append(it).append(' ') }
          header.seatPosition?.let { append(it).append(' ') }
          header.trainNumber?.let { append("Train ").append(it) }
        }.trim()
        views.setTextViewText(R.id.extra_left, extras)

        // Precedence is refreshing, then error, then the last update time; SimpleDateFormat uses
        // the device's default locale and time zone.
        val statusText = when {
          isRefreshing -> "Actualisation…"
          err -> "Erreur de mise à jour"
          ts > 0L -> "Mis à jour à ${SimpleDateFormat("HH:mm").format(Date(ts))}"
          else -> ""
        }
        views.setTextViewText(R.id.status_right, statusText)
        views.setTextColor(R.id.status_right, sec)

        // Tint the background while refreshing
        val bgFlash = applyAlpha(Prefs.getHighlightColor(context), 0.13f)
        // Black at alpha 1 of 255, which is nearly invisible, is used when not refreshing.
        val cleared = 0x01000000
        val bg = if (isRefreshing) bgFlash else cleared
        views.setInt(R.id.container, "setBackgroundColor", bg)
      } else {
        // No cached data: apply colors, show placeholder text and status
        val main = Prefs.getMainTextColor(context)
        val sec = Prefs.getSecondaryTextColor(context)
        val highlight = Prefs.getHighlightTextColor(context)

        views.setTextColor(R.id.date, main)
        views.setTextColor(R.id.time, highlight)
        views.setTextColor(R.id.dest, main)
        views.setTextColor(R.id.seat, main)
        views.setTextColor(R.id.extra_left, main)

        // Clear main labels; show status messages instead
        views.setTextViewText(R.id.date, "")
        views.setTextViewText(R.id.time, "")
        views.setTextViewText(R.id.dest, "Aucun train à venir")
        views.setTextViewText(R.id.seat, "")
        views.setTextViewText(R.id.extra_left, "")
        val statusText = when {
          isRefreshing -> "Actualisation…"
          err -> "Erreur de mise à jour"
          else -> ""
        }
        views.setTextViewText(R.id.status_right, statusText)
        views.setTextColor(R.id.status_right, sec)

        // Tint the background while refreshing
        val bgFlash = applyAlpha(Prefs.getHighlightColor(context), 0.13f)
        val cleared = 0x01000000
        val bg = if (isRefreshing) bgFlash else cleared
        views.setInt(R.id.container, "setBackgroundColor", bg)
      }

      // Set version text
      val version = try {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        info.versionName ?: ""
      } catch (_: Exception) { "" }
      views.setTextViewText(R.id.version, if (version.isNotEmpty()) "v$version" else "")
      // Apply version settings (transparency from Prefs)
      val versionAlpha = Prefs.getVersionAlpha(context)
      val main = Prefs.getMainTextColor(context)
      // The version label uses the main text color with the alpha from Prefs.
      val versionColor = applyAlpha(main, versionAlpha)
      views.setTextColor(R.id.version, versionColor)

      // Tap triggers a refresh; a double tap opens the quick actions
      val intent = Intent(context, NextTrainWidgetProvider::class.java).apply {
        action = "dev.eldeza.android.widget.REFRESH"
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      }
      // Using appWidgetId as the request code keeps one PendingIntent per instance;
      // FLAG_UPDATE_CURRENT replaces its extras, and FLAG_IMMUTABLE satisfies the mutability flag
      // newer Android versions require.
      val pi = PendingIntent.getBroadcast(
        context,
        appWidgetId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      views.setOnClickPendingIntent(R.id.container, pi)

      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }
}
