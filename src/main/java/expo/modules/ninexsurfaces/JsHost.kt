package expo.modules.ninexsurfaces

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.bridge.Arguments
import java.lang.ref.WeakReference

/** Starts the application's React host when it is not running. */
object JsHost {
    fun ensureRunning(context: Context) {
        val host = (context.applicationContext as? ReactApplication)?.reactHost ?: return
        if (host.currentReactContext == null) host.start()
    }
}

/** Keeps the JavaScript running, as a headless task, while the app has no window. */
object BackgroundJs {
    private const val TASK = "NinexSurfaces"
    private var context: WeakReference<ReactContext>? = null
    private var task: Int? = null

    fun attach(reactContext: ReactContext) {
        context = WeakReference(reactContext)
    }

    fun hold(on: Boolean) {
        val headless = HeadlessJsTaskContext.getInstance(context?.get() ?: return)
        if (on && task == null) {
            task = headless.startTask(HeadlessJsTaskConfig(TASK, Arguments.createMap(), 0, true))
        } else if (!on) {
            task?.let(headless::finishTask)
            task = null
        }
    }
}
