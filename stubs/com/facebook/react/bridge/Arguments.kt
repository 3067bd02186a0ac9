// Stand-in for React Native's bridge maps: a plain map that carries a task's data.
package com.facebook.react.bridge

interface WritableMap

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {}
}
