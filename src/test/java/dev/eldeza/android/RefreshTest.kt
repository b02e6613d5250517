package dev.eldeza.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Build
import android.os.Looper
import android.view.View
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import dev.eldeza.android.Phone.app
import dev.eldeza.android.actions.QuickActionsActivity
import dev.eldeza.android.widget.Json
import dev.eldeza.android.widget.NextTrainWorker
import dev.eldeza.android.widget.Prefs
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
  private var server: HttpServer? = null
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

  @Before fun phone() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
  }

  @After fun stop() { server?.stop(0) }

  private fun refreshed(widget: Int) {
    Phone.await { Phone.text(widget, R.id.status_right).startsWith("Mis à jour à") }
    Phone.settle()
  }

  /** A manual refresh, waited for until it has run. */
  private fun refreshNow() {
    Prefs.setLastUpdated(app, 0)
    NextTrainWorker.enqueueNow(app)
    Phone.await { Prefs.getLastUpdated(app) > 0 }
  }

  @Test fun refreshShowsTheTripAndSetsTheDepartureAlarmOnce() {
    server = Phone.serve(minutes = 120, id = "A")
    Phone.start()
    val widget = Phone.placeWidget()
    refreshed(widget)
    assertEquals("→ Lyon Part-Dieu", Phone.text(widget, R.id.dest))
    val departure = Instant.parse(Json.decodeHeader(Prefs.getLastJson(app)!!)!!.departureDate)
    val notifyAt = departure.minusSeconds(30 * 60).toEpochMilli()
    assertEquals(notifyAt, Prefs.getNextNotificationTime(app))
    assertEquals(listOf(notifyAt), alarms.map { it.triggerAtMs })

    // The same train id again: the alarm stays where it was, whatever the lead time now.
    Prefs.setNotificationMinutesBefore(app, 10)
    refreshNow()
    assertEquals(notifyAt, Prefs.getNextNotificationTime(app))

    // The departure alarm fires: the notification tells of the train.
    shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.single())
    shadowOf(Looper.getMainLooper()).idle()
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Voiture 7 • Siège 64", posted.extras.getString("android.title"))
  }

  @Test fun departureTooCloseSetsNoAlarm() {
    server = Phone.serve(minutes = 5)
    Phone.start()
    refreshed(Phone.placeWidget())
    assertEquals(0L, Prefs.getNextNotificationTime(app))
    assertTrue(alarms.isEmpty())
  }

  @Test fun noExactAlarmPermissionSetsNoAlarmUntilGranted() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    server = Phone.serve(minutes = 120, id = "A")
    Phone.start()
    refreshed(Phone.placeWidget())
    assertEquals(0L, Prefs.getNextNotificationTime(app))
    assertTrue(alarms.isEmpty())

    // Granted later, the same train id gets its alarm on the next refresh.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    refreshNow()
    Phone.settle()
    assertEquals(1, alarms.size)
  }

  @Test fun manualRefreshOnAndroid11RunsInTheForeground() {
    server = Phone.serve(minutes = 120)
    Phone.start()
    Phone.settle()
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      refreshNow()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test fun blankBodyOrServerDownShowsErrorAndRetries() {
    server = Phone.at(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
      start()
    })
    Prefs.setLastJson(app, Phone.trip())
    Phone.start()
    val widget = Phone.placeWidget()
    Phone.await { Phone.text(widget, R.id.status_right) == "Erreur de mise à jour" }
    val work = WorkManager.getInstance(app)
    // Retried: every refresh waits in the queue again, none failed or succeeded.
    Phone.await { work.getWorkInfosByTag(NextTrainWorker::class.java.name).get().let { works ->
      works.all { it.state == androidx.work.WorkInfo.State.ENQUEUED } && works.any { it.runAttemptCount > 0 } } }

    server!!.stop(0)
    Prefs.setLastError(app, false)
    NextTrainWorker.enqueueNow(app)
    Phone.await { Prefs.getLastError(app) }
  }

  @Test fun tapRefreshesAndDoubleTapOpensQuickActions() {
    server = Phone.serve(minutes = 120)
    val slow = server!!
    slow.removeContext("/app/eldeza/api/header.php")
    val feed = Phone.serve(minutes = 120)
    slow.createContext("/app/eldeza/api/header.php") { ex ->
      Thread.sleep(1500)
      val body = java.net.URL("http://127.0.0.1:${feed.address.port}/app/eldeza/api/header.php").readBytes()
      ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
    }
    Phone.at(slow)
    Prefs.setLastJson(app, Phone.trip())
    Phone.start()
    val widget = Phone.placeWidget()
    val container = Phone.view<View>(widget, R.id.container)
    container.performClick()
    assertEquals("Actualisation…", Phone.text(widget, R.id.status_right))
    assertTrue(shadowOf(app).nextStartedActivity == null)
    Phone.await { Prefs.getLastManualUpdated(app) > 0 && Phone.text(widget, R.id.status_right).startsWith("Mis à jour à") }
    feed.stop(0)

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    container.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    container.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(QuickActionsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test fun restartAutoRefreshQueuesThePeriodicRefreshAgainAndOneNow() {
    Phone.start(online = false)
    NextTrainWorker.enqueuePeriodic(app)
    val work = WorkManager.getInstance(app)
    val before = work.getWorkInfosForUniqueWork("next-train-refresh").get().single().id
    val queued = { work.getWorkInfosByTag(NextTrainWorker::class.java.name).get().filter { !it.state.isFinished } }
    val queuedBefore = queued().map { it.id }
    val screen = Robolectric.buildActivity(QuickActionsActivity::class.java).setup().get()
    Phone.find(screen.window.decorView, "Restart Auto-Refresh")!!.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    val periodic = work.getWorkInfosForUniqueWork("next-train-refresh").get().filter { !it.state.isFinished }
    assertTrue(periodic.single().id != before)
    // The old periodic refresh gives way to a new one, and one refresh now is added.
    assertTrue(queued().any { it.id !in queuedBefore && it.periodicityInfo == null })
  }
}
