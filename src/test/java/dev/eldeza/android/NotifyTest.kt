package dev.eldeza.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import dev.eldeza.android.Phone.app
import dev.eldeza.android.actions.QuickActionsActivity
import dev.eldeza.android.widget.Prefs
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  @Before fun phone() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    Phone.start(online = false)
  }

  private fun posted(): List<Pair<String?, String?>> {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      .map { it.extras.getString("android.title") to it.extras.getCharSequence("android.text")?.toString() }
  }

  private fun click(label: String) {
    val screen = Robolectric.buildActivity(QuickActionsActivity::class.java).setup().get()
    Phone.find(screen.window.decorView, label)!!.performClick()
  }

  @Test fun sendNotificationPostsTheNextTrain() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    click("Send Notification")
    assertEquals(listOf("Prochain train" to "à "), posted())
    Prefs.setLastJson(app, Phone.trip())
    click("Send Notification")
    assertEquals("Voiture 7 • Siège 64" to "Train 6601 à 08:12 → Lyon Part-Dieu", posted().first())
  }

  @Test fun shortcutPostsAndCloses() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Prefs.setLastJson(app, Phone.trip())
    val shortcut = Intent(QuickActionsActivity.ACTION_NOTIFY_NEXT).setClass(app, QuickActionsActivity::class.java)
    val screen = Robolectric.buildActivity(QuickActionsActivity::class.java, shortcut).setup().get()
    assertTrue(screen.isFinishing)
    assertEquals(listOf("Voiture 7 • Siège 64" to "Train 6601 à 08:12 → Lyon Part-Dieu"), posted())
  }

  @Test fun testAlarmNeedsThePermissionThenFiresInAMinute() {
    click("Test 1-Minute Alarm")
    assertEquals("Notification permission required", ShadowToast.getTextOfLatestToast())
    assertTrue(alarms.scheduledAlarms.isEmpty())

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    click("Test 1-Minute Alarm")
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(System.currentTimeMillis() + 60_000.0, alarm.triggerAtMs.toDouble(), 1000.0)
    alarms.fireAlarm(alarm)
    assertEquals("Test Alarm", posted().single().first)
  }
}
