package dev.eldeza.android

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import dev.eldeza.android.Phone.all
import dev.eldeza.android.Phone.app
import dev.eldeza.android.actions.QuickActionsActivity
import dev.eldeza.android.widget.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QuickActionsTest {
  private var widget = 0

  @Before fun phone() {
    Prefs.setLastJson(app, Phone.trip())
    Phone.start(online = false)
    widget = Phone.placeWidget()
  }

  private fun screen(): View = Robolectric.buildActivity(QuickActionsActivity::class.java).setup().get().window.decorView

  @Test fun eachColourPickerSavesItsOwnColourAndRedrawsTheWidget() {
    val pickers = listOf<Pair<String, (Context) -> Int>>(
      "Main Text Color" to Prefs::getMainTextColor, "Secondary Text Color" to Prefs::getSecondaryTextColor,
      "Highlight Flash Color" to Prefs::getHighlightColor, "Highlight Numbers Color" to Prefs::getHighlightTextColor,
      "Warning Color (Non-first Choice)" to Prefs::getWarningColor)
    pickers.forEachIndexed { i, (label, saved) ->
      Phone.find(screen(), label)!!.performClick()
      val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
      all(dialog.window!!.decorView, EditText::class.java).single().setText("1020%02X".format(i))
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(0xFF102000.toInt() + i, saved(app))
    }
    assertEquals(0xFF102000.toInt(), Phone.view<TextView>(widget, R.id.date).currentTextColor)

    Phone.find(screen(), "Main Text Color")!!.performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    val presets = all(dialog.window!!.decorView, LinearLayout::class.java).single { it.childCount == 10 }
    presets.getChildAt(3).performClick()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0xFFFF0000.toInt(), Prefs.getMainTextColor(app))
  }

  @Test fun barsSaveTransparencyAndLeadTime() {
    val (transparency, lead) = all(screen(), SeekBar::class.java)
    transparency.progress = 25
    shadowOf(transparency).onSeekBarChangeListener.onStopTrackingTouch(transparency)
    assertEquals(0.25f, Prefs.getVersionAlpha(app))
    assertEquals(63, Phone.view<TextView>(widget, R.id.version).currentTextColor ushr 24)
    lead.progress = 2
    shadowOf(lead).onSeekBarChangeListener.onStopTrackingTouch(lead)
    assertEquals(5, Prefs.getNotificationMinutesBefore(app))
  }

  @Test fun statusLinesTellNeverThenTheStoredTimesByAge() {
    val fresh = screen()
    Phone.find(fresh, "Next notification: None scheduled\nNotification ID: None")!!
    assertEquals(0xFFAA0000.toInt(), (Phone.find(fresh, "Last auto update: Never") as TextView).currentTextColor)
    Phone.find(fresh, "Last manual update: Never")!!
    Phone.find(fresh, "Last successful update: Never")!!

    val hourAgo = System.currentTimeMillis() - 60 * 60_000
    Prefs.setLastUpdated(app, hourAgo)
    Prefs.setLastAutoUpdated(app, System.currentTimeMillis())
    val time = java.text.SimpleDateFormat("HH:mm").format(java.util.Date(hourAgo))
    val lines = screen()
    assertEquals(0xFFFF8800.toInt(), (Phone.find(lines, "Last successful update: $time (60 min ago)") as TextView).currentTextColor)
    val auto = all(lines, TextView::class.java).single { it.text.startsWith("Last auto update: ") && it.text.endsWith("(0 min ago)") }
    assertEquals(0xFF00AA00.toInt(), auto.currentTextColor)
  }
}
