/*
 * Robolectric tests for the next-train widget. Each test stores feed JSON and an update time
 * through Prefs, places a widget through Phone, and reads its view texts and seat-colour spans
 * back. One test also checks that a new choice number changes the seat colours after updateAll,
 * one that an undecodable feed leaves the no-train text, and one that the disable broadcast
 * cancels the unique periodic work.
 */
package dev.eldeza.android

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.text.Spanned
import android.widget.TextView
import android.text.style.ForegroundColorSpan
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.eldeza.android.Phone.app
import dev.eldeza.android.widget.NextTrainWidgetProvider
import dev.eldeza.android.widget.Prefs
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  /**
   * Runs before each test, so every test sees the same zone and a Phone started with online =
   * false.
   */
  @Before fun offline() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
    Phone.start(online = false)
  }

  /**
   * Returns the colour of each ForegroundColorSpan in the seat text, in span order.
   */
  private fun seatColours(widget: Int): List<Int> {
    // The cast throws if the seat text carries no spans.
    val seat = Phone.view<TextView>(widget, R.id.seat).text as Spanned
    return seat.getSpans(0, seat.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
  }

  @Test fun placedWidgetShowsTheStoredTrain() {
    Prefs.setLastJson(app, Phone.trip())
    val updated = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-24 10:30").time
    Prefs.setLastUpdated(app, updated)
    val widget = Phone.placeWidget()
    assertEquals("Lundi 4 Janvier 2027", Phone.text(widget, R.id.date))
    assertEquals("08:12", Phone.text(widget, R.id.time))
    assertEquals("→ Lyon Part-Dieu", Phone.text(widget, R.id.dest))
    assertEquals("Voiture 7 • Siège 64", Phone.text(widget, R.id.seat))
    assertEquals("Salle haute Fenêtre Train 6601", Phone.text(widget, R.id.extra_left))
    assertEquals("Mis à jour à 10:30", Phone.text(widget, R.id.status_right))
    assertEquals("v1.0.0", Phone.text(widget, R.id.version))
    val highlight = Prefs.getHighlightTextColor(app)
    assertEquals(listOf(highlight, highlight), seatColours(widget))

    // Reusing the placed widget's id checks that updateAll redraws the existing widget.
    Prefs.setLastJson(app, Phone.trip(choice = 2))
    NextTrainWidgetProvider.updateAll(app)
    val warning = Prefs.getWarningColor(app)
    assertEquals(listOf(warning, warning), seatColours(widget))
  }

  @Test fun undecodableFeedShowsNoTrain() {
    // choiceNumber is a string here, so the feed can't be decoded.
    Prefs.setLastJson(app, "{\"status\":\"ok\",\"choiceNumber\":\"first\"}")
    val widget = Phone.placeWidget()
    assertEquals("Aucun train à venir", Phone.text(widget, R.id.dest))
    assertEquals("", Phone.text(widget, R.id.time))
  }

  @Test fun removingTheLastWidgetCancelsThePeriodicRefresh() {
    Phone.placeWidget()
    val work = WorkManager.getInstance(app)
    // single() throws unless exactly one work item exists under that unique name.
    assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("next-train-refresh").get().single().state)
    app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, NextTrainWidgetProvider::class.java))
    // The state is read again inside the condition, so a later change is seen.
    Phone.await { work.getWorkInfosForUniqueWork("next-train-refresh").get().single().state == WorkInfo.State.CANCELLED }
  }
}
