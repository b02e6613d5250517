package dev.eldeza.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import dev.eldeza.android.Phone.app
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, outside the default test run (see README): does the home screen's part, placing
 * the widget, letting the queued refresh run, then double-tapping the widget.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
  @Test fun start() {
    Phone.start()
    val widget = Phone.placeWidget()
    Phone.await { Phone.text(widget, R.id.status_right) != "Actualisation…" }
    println("Widget:")
    for (id in listOf(R.id.date, R.id.time, R.id.dest, R.id.seat, R.id.extra_left, R.id.status_right, R.id.version)) {
      println("  " + Phone.text(widget, id))
    }
    val container = Phone.view<View>(widget, R.id.container)
    container.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    container.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val opened = shadowOf(app).nextStartedActivity
    println("Double tap opens ${opened.component?.className}:")
    val screen = Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(opened.component!!.className).asSubclass(Activity::class.java), opened).setup().get()
    for (line in Phone.all(screen.window.decorView, TextView::class.java)) println("  " + line.text)
  }
}
