package expo.modules.ninexmedia

import android.service.notification.NotificationListenerService

/**
 * Holds the notification-listener permission that system-wide media access
 * requires. It does not read or clear notifications; once connected it only
 * starts the session watcher.
 */
class MediaListenerService : NotificationListenerService() {
  override fun onListenerConnected() {
    super.onListenerConnected()
    // The watcher stays idle unless setSessionActive(true) has run.
    SessionWatcher.start(applicationContext)
  }
}
