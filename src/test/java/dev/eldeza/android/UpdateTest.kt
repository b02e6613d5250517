package dev.eldeza.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import dev.eldeza.android.Phone.app
import dev.eldeza.android.update.NotificationPermissionActivity
import dev.eldeza.android.update.UpdateChecker
import dev.eldeza.android.update.UpdaterActivity
import dev.eldeza.android.widget.Prefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private var server: HttpServer? = null
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before fun phone() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
  }

  @After fun stop() { server?.stop(0) }

  @Test fun refreshFindsANewerVersionAndNotifies() {
    server = Phone.serve(minutes = 120, version = "1.1.0")
    Phone.start()
    Phone.placeWidget()
    Phone.await { notifications.allNotifications.any { it.contentIntent != null } }
    assertEquals("1.1.0", Prefs.getPendingUpdateVersion(app))
    val open = shadowOf(notifications.allNotifications.first { it.contentIntent != null }.contentIntent).savedIntent
    assertEquals(UpdaterActivity::class.java.name, open.component!!.className)
    assertEquals("1.1.0", open.getStringExtra("remote_version"))

    Phone.settle()
    server!!.stop(0)
    server = Phone.serve(minutes = 120, version = "1.0.0")
    UpdateChecker.checkAndNotify(app)
    assertNull(Prefs.getPendingUpdateVersion(app))
  }

  @Test fun updaterDownloadsAndHandsTheApkToTheInstaller() {
    val apk = File.createTempFile("eldeza", ".apk").apply { writeBytes(byteArrayOf(80, 75, 3, 4, 42)) }
    server = Phone.serve(minutes = 120, version = "1.1.0", apk = apk)
    val start = Intent(app, UpdaterActivity::class.java).putExtra("remote_version", "1.1.0")
    Robolectric.buildActivity(UpdaterActivity::class.java, start).setup()
    var install: Intent? = null
    Phone.await { install = shadowOf(app).nextStartedActivity; install != null }
    assertEquals(Intent.ACTION_VIEW, install!!.action)
    assertEquals("content://dev.eldeza.android.fileprovider/updates/eldeza-1.1.0.apk", install!!.data.toString())
    assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
  }

  private fun tap(): Intent? {
    Prefs.setLastJson(app, Phone.trip())
    Phone.start(online = false)
    Phone.view<View>(Phone.placeWidget(), R.id.container).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(app).nextStartedActivity
  }

  @Test fun tapWithoutInstallPermissionOpensThePermissionScreen() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(NotificationPermissionActivity::class.java.name, tap()!!.component!!.className)
  }

  @Test fun tapWithPendingUpdateAndNoNotificationsOpensTheUpdater() {
    Prefs.setPendingUpdateVersion(app, "1.1.0")
    notifications.setNotificationsEnabled(false)
    val opened = tap()!!
    assertEquals(UpdaterActivity::class.java.name, opened.component!!.className)
    assertEquals("1.1.0", opened.getStringExtra("remote_version"))
  }
}
