package dev.eldeza.android.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Asks for the notification permission where it is missing, then opens the system screen that
 * allows installs from this app where that is missing, and closes.
 */
class NotificationPermissionActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    } else {
      askInstallsAndFinish()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == REQUEST_NOTIFICATIONS) askInstallsAndFinish()
  }

  private fun askInstallsAndFinish() {
    if (!packageManager.canRequestPackageInstalls()) {
      try {
        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
      } catch (_: Exception) {}
    }
    finish()
  }

  companion object {
    private const val REQUEST_NOTIFICATIONS = 1
  }
}
