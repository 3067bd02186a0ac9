// Stand-in for React Native's host. start() wraps the application in a ReactContext and creates
// every module of the package list; call, addListener and removeListener then do what the
// JavaScript does, and destroy tears the modules down.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

typealias EventListener = (name: String, body: Map<String, Any?>) -> Unit

class ReactHost(private val context: Context, private val packages: List<Class<out Module>>) {
  var currentReactContext: ReactContext? = null
    private set
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = mutableMapOf<String, MutableList<EventListener>>()

  val moduleNames: Set<String> get() = modules.keys

  /**
   * This start builds the context and creates every module at once on the caller's thread, unlike
   * React Native's ReactHost, whose start returns a task and loads in the background.
   */
  fun start() {
    if (currentReactContext != null) return
    currentReactContext = ReactContext(context.applicationContext)
    for (type in packages) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(this)
      val definition = module.definition()
      modules[definition.name] = module to definition
      definition.onCreate?.invoke()
    }
  }

  private fun definition(module: String) =
    modules[module]?.second ?: throw IllegalArgumentException("No module $module")

  /** Calls a module's function by name, as the JavaScript does. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = definition(module).functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    return body(args.toList())
  }

  fun addListener(module: String, listener: EventListener) {
    val list = listeners.getOrPut(module) { mutableListOf() }
    list.add(listener)
    if (list.size == 1) definition(module).onStartObserving?.invoke()
  }

  fun removeListener(module: String, listener: EventListener) {
    val list = listeners[module] ?: return
    if (list.remove(listener) && list.isEmpty()) definition(module).onStopObserving?.invoke()
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>) {
    val key = modules.entries.firstOrNull { it.value.first === module }?.key ?: return
    listeners[key]?.toList()?.forEach { it(name, body) }
  }

  fun destroy() {
    modules.values.forEach { it.second.onDestroy?.invoke() }
    modules.clear()
    listeners.clear()
    currentReactContext = null
  }
}
