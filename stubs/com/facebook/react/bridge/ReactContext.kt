// Stand-in for React Native's ReactContext: the application wrapped for the modules, with the
// activity on screen.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
}
