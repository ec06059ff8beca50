// Stand-in for the home screen that hosts the app's widget, which Robolectric offers only as its
// AppWidgetManager shadow: it places a widget (Android then enables and updates it), resizes it,
// lays it out, and reads or draws what it shows. Being the first thing the widget needs of the
// process, it also does what Android does at process start and Robolectric leaves to the host:
// it creates the manifest's providers, which start WorkManager.
package no.norsavik.host

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.File
import no.norsavik.app.R
import no.norsavik.app.widget.WidgetProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class HomeScreen(private val app: Application) {
  val widgets: AppWidgetManager = AppWidgetManager.getInstance(app)

  init {
    // WorkManager's instance outlives a Robolectric application; a new process has none.
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java)
  }

  /** Places a widget, waits for its first rendering, and gives it room for all it shows. */
  fun place(): Int {
    val id = shadowOf(widgets).createWidget(WidgetProvider::class.java, R.layout.widget_container)
    rendered(id)
    resize(id, 300, 200)
    return id
  }

  fun resize(id: Int, width: Int, height: Int) {
    val options = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
    }
    widgets.updateAppWidgetOptions(id, options)
    app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, WidgetProvider::class.java)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The widget laid out at this size, which also puts the rows in its list. */
  fun view(id: Int, width: Int = 1000, height: Int = 1000): View = shadowOf(widgets).getViewFor(id).apply {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
  }

  /** The texts that the widget shows now. */
  fun shown(id: Int) = texts(shadowOf(widgets).getViewFor(id))

  /** The texts that the widget shows once the rendering under way, if any, is done. */
  fun rendered(id: Int): List<String> {
    val deadline = System.currentTimeMillis() + 15000
    var last = emptyList<String>()
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      // The app renders from a background thread; while loading, the refresh button is hidden and
      // nothing else shows a text, and a rendering shows more than the refresh button.
      val now = shown(id)
      if (now.size > 1 && now == last) return now
      last = now
      Thread.sleep(100)
    }
    return shown(id)
  }

  fun rows(id: Int): List<List<String>> {
    val list = shadowOf(widgets).getViewFor(id).findViewById<ListView>(R.id.subscriptionList)!!
    return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
  }

  fun draw(id: Int, file: File) {
    val view = view(id, 600, 400)
    val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  companion object {
    /** The device's network: connected and validated, which scheduled widget updates require. */
    fun validatedNetwork(app: Application) {
      val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
      shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    fun texts(view: View): List<String> = when {
      view.visibility != View.VISIBLE -> emptyList()
      view is TextView -> if (view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
      view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
      else -> emptyList()
    }
  }
}
