// Stand-in for React Native's activity delegate: it starts the application's React host and
// shows an empty root view for the main component, as the JavaScript bundle is not here.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactHost
    host.start()
    host.currentReactContext?.currentActivity = activity
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }
}
