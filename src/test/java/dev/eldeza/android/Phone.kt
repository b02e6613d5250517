package dev.eldeza.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import appstore.AppStoreServer
import com.sun.net.httpserver.HttpServer
import dev.eldeza.android.widget.NextTrainWidgetProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/** Does the phone's part for tests and the start: network, WorkManager's start, the widget host. */
object Phone {
  val app: Application get() = RuntimeEnvironment.getApplication()

  /** A stored feed answer: train 6601 to Lyon, coach 7, seat 64, leaving at [departure]. */
  fun trip(departure: String = "2027-01-04T07:12:00Z", choice: Int = 1, id: String = "T1") =
    """{"status":"ok","dateFr":"Lundi 4 janvier 2027","timeFr":"08:12","departureDate":"$departure",""" +
      """"destinationLabel":"Lyon Part-Dieu","coachNumber":"7","seatNumber":"64","spaceType":"Salle haute",""" +
      """"seatPosition":"Fenêtre","trainNumber":"6601","id":"$id","choiceNumber":$choice}"""

  fun start(online: Boolean = true) {
    // androidx.startup and WorkManager keep their instances in statics that outlive each test's application.
    for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
      type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    if (online) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "dev.eldeza.android.androidx-startup")
    // A phone has been up for a while: the first tap is never within 500 ms of "never".
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
  }

  /** The app-store stand-in serving one trip that leaves in [minutes], and the setting pointing at it. */
  fun serve(minutes: Long, id: String = "T1", version: String? = null, apk: File? = null): HttpServer {
    val trips = File.createTempFile("trips", ".tsv")
    trips.writeText("${Instant.now().plusSeconds(minutes * 60)}\tLyon Part-Dieu\t7\t64\tSalle haute\tFenêtre\t6601\t$id\t1\n")
    return at(AppStoreServer.start(0, trips.toPath(), version, apk?.toPath()))
  }

  fun at(server: HttpServer): HttpServer {
    System.setProperty("eldeza.appstore", "http://127.0.0.1:${server.address.port}")
    return server
  }

  fun placeWidget(): Int =
    shadowOf(AppWidgetManager.getInstance(app)).createWidget(NextTrainWidgetProvider::class.java, R.layout.widget_next_train)

  fun <T : View> view(widget: Int, view: Int): T {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<T>(view)!!
  }

  fun text(widget: Int, view: Int): String = view<TextView>(widget, view).text.toString()

  /** Every view of [type] in [view]'s tree, in the order they are laid out. */
  fun <T : View> all(view: View, type: Class<T>): List<T> =
    (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), type) } else emptyList())

  /** The view of [screen] that reads [text]: a button, a label. */
  fun find(screen: View, text: String): View? = all(screen, TextView::class.java).firstOrNull { it.text.toString() == text }

  /** Waits until the refreshes that run side by side (placing the widget queues several) are all done. */
  fun settle() = await {
    WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
      .get().all { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo != null }
  }

  /** Lets WorkManager's threads run until [done], for ten seconds at most. */
  fun await(done: () -> Boolean) {
    repeat(200) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(50)
    }
    fail("not done in time")
  }
}
