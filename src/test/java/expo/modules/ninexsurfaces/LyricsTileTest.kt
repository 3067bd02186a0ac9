/*
 * Starts the quick settings tile service against a session whose song is at rate 0, then checks
 * the tile's state, subtitle and click path. The tile is active only while floating is on and
 * overlays are not hidden. A click reaches ShortcutActivity through the PendingIntent the tile
 * hands the system.
 */
package expo.modules.ninexsurfaces

import android.app.PendingIntent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.ninexsurfaces.Surfaces.PRO
import expo.modules.ninexsurfaces.Surfaces.config
import expo.modules.ninexsurfaces.Surfaces.session
import expo.modules.ninexsurfaces.Surfaces.song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
class LyricsTileTest {
  private lateinit var tile: LyricsTile

  @Before
  fun listen() {
    TestApp.start()
    session()
    song(rate = 0.0)
    tile = Robolectric.buildService(LyricsTile::class.java).create().get()
    tile.onStartListening()
  }

  @Test
  fun theTileFollowsFloatingAndHidden() {
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    config("""$PRO, "floating.enabled": true""")
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    // The subtitle shows the current lyric line.
    assertEquals("Hello world", tile.qsTile.subtitle)
    js("NinexSurfaces", "setOverlaysHidden", true)
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
  }

  @Test
  fun aTapTogglesFloatingThroughTheShortcut() {
    // The system side of the tile: it starts the activity that the tile hands it.
    val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName("android.service.quicksettings.IQSService"))) { _, method, args ->
      if (method.name == "startActivity") (args[1] as PendingIntent).send()
      null
    }
    // A dynamic proxy implements the hidden IQSService interface, sends the PendingIntent passed
    // as the second startActivity argument, and returns null for every call. Reflection places it
    // in TileService's private mService field so that onClick can reach it.
    TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, system)
    tile.onClick()
    val intent = shadowOf(TestApp.activity.application).nextStartedActivity
    // The recorded intent is replayed into ShortcutActivity, which turns floating on, and the tile
    // follows.
    Robolectric.buildActivity(ShortcutActivity::class.java, intent).create()
    assertTrue(SurfaceState.config.floating)
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
  }

  @Test
  fun addTileAsksForIt() {
    assertEquals(true, js("NinexSurfaces", "addTile"))
  }
}
