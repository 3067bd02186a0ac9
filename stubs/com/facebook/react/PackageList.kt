// Stand-in for React Native's generated PackageList: the app's native modules, as autolinking
// lists them in expo.modules.ExpoModulesPackageList.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.modules.Module

class PackageList(private val application: Application) {
  val packages: MutableList<Class<out Module>>
    get() = ExpoModulesPackageList.getModulesList().toMutableList()
}
