/*
 * Drives the surfaces module from outside the JavaScript screen: notification action buttons,
 * launcher shortcuts routed through ShortcutActivity, and the boot broadcast. Each test sets up
 * state with the Surfaces helpers, then fires a PendingIntent or an activity. It checks the
 * dispatched media keys, the events the listener receives, the deep link of the opened activity,
 * or SurfaceState and the stored config. The module's package is listed as instrumented for
 * Robolectric.
 */
package expo.modules.ninexsurfaces

import android.content.Intent
import android.content.pm.ShortcutManager
import android.media.AudioManager
import android.view.KeyEvent
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.ninexsurfaces.Surfaces.PRO
import expo.modules.ninexsurfaces.Surfaces.later
import expo.modules.ninexsurfaces.Surfaces.notification
import expo.modules.ninexsurfaces.Surfaces.session
import expo.modules.ninexsurfaces.Surfaces.song
import expo.modules.ninexsurfaces.Surfaces.startedService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
class ActionsTest {
  @Before fun start() { TestApp.start() }

  private fun tap(title: String) {
    // single fails unless exactly one action carries that title.
    notification().actions.single { it.title == title }.actionIntent.send()
    TestApp.idle()
  }

  /**
   * Null when no activity was started, so a test can tell whether the app was opened.
   */
  private fun openedRoute(): String? = shadowOf(TestApp.activity.application).nextStartedActivity?.dataString

  private fun shortcut(action: String?) {
    val intent = Intent(TestApp.activity, ShortcutActivity::class.java).putExtra(ShortcutActivity.EXTRA, action)
    val activity = Robolectric.buildActivity(ShortcutActivity::class.java, intent).create().get()
    TestApp.idle()
    // ShortcutActivity is expected to be finishing once created and idled.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun theControlsSendMediaKeys() {
    session()
    startedService()
    song()
    later(300)
    tap("Previous"); tap("Pause"); tap("Next")
    val keys = shadowOf(TestApp.activity.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
    // Each tap gives a key down and a key up, so every keycode appears twice, in the order
    // previous, play-pause, next.
    assertEquals(
      listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT).flatMap { listOf(it, it) },
      keys.map { it.keyCode },
    )
    assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.take(2).map { it.action })
  }

  @Test
  fun theLyricButtonsReachTheJavaScript() {
    val events = TestApp.listen("NinexSurfaces")
    session("""$PRO, "general.notification": "lyric", "floating.enabled": true""")
    startedService()
    song()
    later(300)
    tap("−0.5 s"); tap("+0.5 s")
    assertEquals(listOf("offsetEarlier", "offsetLater"), events.filter { it.first == "action" }.map { it.second["action"] })
    tap("Hide overlays")
    assertTrue(SurfaceState.overlaysHidden)
    // Hiding sends overlaysHidden with hidden true as the latest event.
    assertEquals("overlaysHidden" to mapOf("hidden" to true), events.last())
    later(300)
    // After later(300), the notification offers "Show overlays" in place of the hide button.
    assertNotNull(notification().actions.singleOrNull { it.title == "Show overlays" })
    // The last action's intent opens the now-playing route with the search sheet.
    assertEquals("xlyrics-mobile://now-playing?sheet=search",
      shadowOf(notification().actions.last().actionIntent).savedIntent.dataString)
  }

  @Test
  fun setShortcutsPublishesThem() {
    js("NinexSurfaces", "setShortcuts", listOf(
      mapOf("id" to "save", "label" to "Save line", "action" to "saveLine"),
      mapOf("id" to "lyrics", "label" to "Lyrics", "route" to "now-playing"),
    ))
    val shortcuts = TestApp.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts
    assertEquals(listOf("save", "lyrics"), shortcuts.map { it.id })
    // Action shortcuts carry their action in ShortcutActivity.EXTRA, while route shortcuts carry
    // the route as the intent's deep link.
    assertEquals("saveLine", shortcuts[0].intent!!.getStringExtra(ShortcutActivity.EXTRA))
    assertEquals("xlyrics-mobile://now-playing", shortcuts[1].intent!!.dataString)
  }

  @Test
  fun withoutASessionAShortcutOpensTheApp() {
    shortcut(ShortcutActivity.TOGGLE_FLOATING)
    // With no session, the toggle falls back to opening the now-playing route.
    assertEquals("xlyrics-mobile://now-playing", openedRoute())
  }

  @Test
  fun toggleFloatingFollowsProAndTheHiddenOverlays() {
    val events = TestApp.listen("NinexSurfaces")
    session("")
    shortcut(ShortcutActivity.TOGGLE_FLOATING)
    // A session started without the PRO config opens the overlays sheet instead of turning
    // floating on.
    assertEquals("xlyrics-mobile://now-playing?sheet=overlays", openedRoute())
    Surfaces.config(PRO)
    shortcut(ShortcutActivity.TOGGLE_FLOATING)
    assertTrue(SurfaceState.config.floating)
    assertEquals("setting" to mapOf("key" to "floating.enabled", "value" to true), events.last())
    // The new value is written into the stored config JSON as well as reported as a setting event.
    assertEquals(true, JSONObject(Config.prefs(TestApp.activity).getString("config", null)!!).get("floating.enabled"))
    js("NinexSurfaces", "setOverlaysHidden", true)
    // With overlays hidden, the toggle shows them again and leaves floating on, rather than
    // switching it off.
    shortcut(ShortcutActivity.TOGGLE_FLOATING)
    assertFalse(SurfaceState.overlaysHidden)
    assertTrue(SurfaceState.config.floating)
  }

  @Test
  fun saveLineGoesToAListenerElseOpensTheApp() {
    session()
    // Before any listener is registered, save line opens the app; once one listens, it gets a
    // saveLine action instead.
    shortcut(ShortcutActivity.SAVE_LINE)
    assertEquals("xlyrics-mobile://now-playing", openedRoute())
    val events = TestApp.listen("NinexSurfaces")
    shortcut(ShortcutActivity.SAVE_LINE)
    assertEquals("action" to mapOf("action" to "saveLine"), events.last())
  }

  @Test
  fun bootRunsTheServiceUntilTheJavaScriptStartsItsSession() {
    TestApp.forgetEarlierTests()
    val app = RuntimeEnvironment.getApplication()
    // Writes the config straight to preferences with start-after-restart on, before any React
    // context exists.
    Config.save(app, JSONObject("""{$PRO, "general.startAfterRestart": true}"""))
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    TestApp.idle()
    // The boot broadcast leaves bootPending set and a start request for SurfaceService, which the
    // test then creates by hand from the recorded intent.
    assertTrue(SurfaceState.bootPending)
    val intent = shadowOf(app).nextStartedService
    assertEquals(SurfaceService::class.java.name, intent.component?.className)
    Robolectric.buildService(SurfaceService::class.java, intent).create()
    val host = (app as com.facebook.react.ReactApplication).reactHost
    // Creating the service is expected to bring up the React host.
    assertNotNull(host.currentReactContext)
    host.call("NinexSurfaces", "setSessionActive", true)
    TestApp.idle()
    // Once the JavaScript makes its session active, the boot flag clears and the service keeps
    // running.
    assertFalse(SurfaceState.bootPending)
    assertTrue(SurfaceService.running)
  }
}
