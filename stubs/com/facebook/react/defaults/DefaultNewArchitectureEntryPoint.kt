// Stand-in for React Native's New Architecture switches.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean get() = true
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
