package com.melvira.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.ninexmedia.SessionWatcher
import expo.modules.ninexsurfaces.BackgroundJs
import expo.modules.ninexsurfaces.Config
import expo.modules.ninexsurfaces.LyricsWidget
import expo.modules.ninexsurfaces.NinexSurfacesModule
import expo.modules.ninexsurfaces.SurfaceService
import expo.modules.ninexsurfaces.SurfaceState
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does and lets a test call the modules as the JavaScript does. */
object TestApp {
  lateinit var host: ReactHost
  lateinit var activity: MainActivity

  fun start(): MainActivity {
    forgetEarlierTests()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host = (activity.application as ReactApplication).reactHost
    return activity
  }

  fun js(module: String, function: String, vararg args: Any?): Any? =
    host.call(module, function, *args).also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Adds a JS listener to [module]; the events it gets, by name and body. */
  fun listen(module: String): MutableList<Pair<String, Map<String, Any?>>> {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    host.addListener(module) { name, body -> events.add(name to body) }
    return events
  }

  /** The process-wide objects outlive a test in Robolectric's sandbox; a new process has none of it. */
  fun forgetEarlierTests() {
    set(SurfaceState, "appContext", null)
    set(SurfaceState, "config", Config(JSONObject()))
    SurfaceState.setSessionActive(false)
    SurfaceState.setOffset(0)
    SurfaceState.setOverlaysHidden(false)
    (get(SurfaceState, "listeners") as MutableSet<*>).clear()
    set(SurfaceState, "art", null)
    set(SurfaceState, "artTint", null)
    for (name in listOf("appContext", "manager", "chosen", "listener", "artworkKey")) set(SessionWatcher, name, null)
    set(SessionWatcher, "sessionActive", false)
    set(SessionWatcher, "controllers", emptyList<Any>())
    (get(SessionWatcher, "callbacks") as MutableMap<*, *>).clear()
    setStatic(NinexSurfacesModule::class.java, "listening", false)
    setStatic(LyricsWidget::class.java, "last", null)
    setStatic(LyricsWidget::class.java, "groundKey", null)
    setStatic(LyricsWidget::class.java, "ticking", false)
    setStatic(SurfaceService::class.java, "running", false)
    set(BackgroundJs, "task", null)
  }

  private fun get(target: Any, name: String): Any? =
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

  private fun set(target: Any, name: String, value: Any?) = setStatic(target.javaClass, name, value)

  private fun setStatic(type: Class<*>, name: String, value: Any?) =
    type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
