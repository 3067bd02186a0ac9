// Stand-in for React Native's headless JS tasks: it keeps count of the tasks that hold the
// JavaScript running; there is no JavaScript here to run them.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext private constructor() {
  private val active = mutableSetOf<Int>()
  private var next = 0

  fun startTask(config: HeadlessJsTaskConfig): Int = (++next).also { active.add(it) }

  fun finishTask(taskId: Int) {
    active.remove(taskId)
  }

  fun hasActiveTasks(): Boolean = active.isNotEmpty()

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
