package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.ninexidentify.NinexIdentifyModule
import expo.modules.ninexmedia.NinexMediaModule
import expo.modules.ninexmusic.NinexMusicModule
import expo.modules.ninexsurfaces.NinexSurfacesModule

/** The app's native modules, as autolinking would list them in a real build. */
object ExpoModulesPackageList {
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    NinexIdentifyModule::class.java,
    NinexMediaModule::class.java,
    NinexMusicModule::class.java,
    NinexSurfacesModule::class.java,
  )
}
