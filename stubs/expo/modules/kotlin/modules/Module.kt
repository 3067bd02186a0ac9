// Stand-in for the Expo modules core: a module, its AppContext, and the ModuleDefinition DSL that
// records its name, events, lifecycle blocks and functions for the stand-in ReactHost.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(internal val host: ReactHost) {
  val reactContext: Context? get() = host.currentReactContext
  val currentActivity: Activity? get() = host.currentReactContext?.currentActivity
}

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.emit(this, name, body ?: emptyMap())
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private var events = emptyList<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events = names.toList() }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnStartObserving(body: () -> Unit) { onStartObserving = body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving = body }

  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  /**
   * The casts are unchecked, so arguments reach the body exactly as passed, with no conversion or
   * type check at the call. Expo, by contrast, converts each argument to the declared type and
   * rejects a mismatch with an error.
   */
  fun <P0, R> Function(name: String, body: (P0) -> R) { functions[name] = { a -> body(a[0] as P0) } }
  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
  }
  fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }
  fun <P0, P1, P2, P3, R> Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }

  // An AsyncFunction runs in place here, so its CodedException reaches the caller.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)
  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) = Function(name, body)
  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) = Function(name, body)
  fun <P0, P1, P2, P3, R> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) = Function(name, body)

  fun build() = ModuleDefinitionData(
    name, events, functions, onCreate, onDestroy, onStartObserving, onStopObserving,
  )
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
