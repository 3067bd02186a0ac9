package expo.modules.ninexsurfaces

import android.app.Activity
import android.os.Bundle

/**
 * Entry point for shortcut taps. The shortcut's `Intent` points here and we
 * dispatch on an extra, then finish - no visible window and no task lingering.
 *
 *  - `saveLine` - emit the "saveLine" action so a mounted app saves the
 *    current lyric line; if nothing receives it, open the app on the current
 *    song instead.
 *  - `toggleFloating` - flip the floating master switch and sync the service,
 *    or bring hidden overlays back; without Pro, open the overlays sheet.
 */
class ShortcutActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Attach before anything below reads SurfaceState.
    SurfaceState.attach(this)

    // No active session means there is nothing to toggle or save, so open
    // the app instead.
    if (!SurfaceState.sessionActive) {
      Actions.openApp(this, "now-playing")
      finish()
      return
    }

    // With no extra there is nothing to dispatch, so the activity just closes.
    val action = intent.getStringExtra(EXTRA) ?: return finish()
    when (action) {
      TOGGLE_FLOATING -> {
        // Floating overlays are Pro. Without it, open the overlays sheet so
        // the tap always produces something visible.
        if (!SurfaceState.config.pro) {
          Actions.openApp(this, "now-playing?sheet=overlays")
        } else {
          // The value the master switch would take if flipped.
          val wantOn = !SurfaceState.config.floating
          // Overlays that are enabled but hidden are brought back instead of
          // switching the setting off.
          if (!wantOn && SurfaceState.overlaysHidden) {
            Actions.toggleOverlays(this)
          } else {
            // Flip the master switch and tell the app about it.
            SurfaceState.changeSetting(this, "floating.enabled", wantOn)
            NinexSurfacesModule.emit("setting", mapOf("key" to "floating.enabled", "value" to wantOn))
          }
          // Runs after either branch, so the service follows the new setting or the restored
          // overlays.
          SurfaceService.sync(this)
        }
      }
      // emit returns false when nothing received the action, and the app is opened instead.
      SAVE_LINE -> if (!NinexSurfacesModule.emit("action", mapOf("action" to "saveLine"))) {
        Actions.openApp(this, "now-playing")
      }
    }
    // Every path finishes, unknown actions included, so no window stays open.
    finish()
  }

  companion object {
    const val EXTRA = "ninex.shortcut"
    const val TOGGLE_FLOATING = "toggleFloating"
    const val SAVE_LINE = "saveLine"
  }
}
