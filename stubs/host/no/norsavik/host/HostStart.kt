// The start command's host (README: Start): Android here is Robolectric, and this does the host's
// part. It boots MainApplication, opens MainActivity, and prints what started: the modules and view
// managers of the registered packages and the started service. Then it places the widget on the
// stand-in home screen, with the self-service stand-in serving its shipped data and a user logged
// in through NativeStorage, prints what the widget shows and draws it to target/widget.png.
// React Native would now load the JavaScript bundle; there is none in this project, so the start
// stops short there.
package no.norsavik.host

import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import java.io.File
import java.nio.file.Path
import no.norsavik.app.MainActivity
import no.norsavik.app.nativestorage.NativeStorageModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class HostStart {
  @Test
  fun start() {
    val bridge = Bridge()
    println("Started ${bridge.app.javaClass.name}")
    val packages = bridge.packages()
    println("  ${packages[0].javaClass.simpleName}: React Native's core modules and views")
    for (reactPackage in packages.drop(1)) {
      val modules = reactPackage.createNativeModules(bridge.context).joinToString { it.name }
      val viewManagers = reactPackage.createViewManagers(bridge.context).joinToString { it.name }
      println("  ${reactPackage.javaClass.simpleName}: modules [$modules], view managers [$viewManagers]")
    }

    Robolectric.buildActivity(MainActivity::class.java).setup()
    println("Opened ${MainActivity::class.java.simpleName}; started service ${shadowOf(bridge.app).nextStartedService.component!!.className}")

    val server = SelfServiceStandIn.start(Path.of("stubs/host/data/self-service.json"))
    try {
      val home = HomeScreen(bridge.app)
      HomeScreen.validatedNetwork(bridge.app)
      val storage = bridge.module("NativeStorage") as NativeStorageModule
      storage.saveTokensAndroid("access-kari", "refresh+kari/=", (System.currentTimeMillis() + 3_600_000).toString(), "id",
        PromiseImpl({ }, { }))
      shadowOf(Looper.getMainLooper()).idle()
      val id = home.place()
      println("Widget shows: ${home.shown(id)}")
      println("Widget list:  ${home.rows(id)}")
      home.draw(id, File("target/widget.png"))
      println("Widget drawn: target/widget.png")
    } finally {
      server.stop(0)
    }
  }
}
