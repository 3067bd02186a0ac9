/*
 * Drives the NinexSurfaces module through the host as JavaScript would, then checks whether a
 * SurfaceService start was asked for and what notification the service posts. Each test pushes
 * settings, session, track, lyrics and playback with the Surfaces helpers. It then advances the
 * main looper with later and reads the notification's extras, actions, RemoteViews and lock-screen
 * public version. startedService takes Robolectric's next started-service intent, so it must
 * follow the pushes that should cause a start, and it gives null when none was asked for.
 */
package expo.modules.ninexsurfaces

import android.app.Notification
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.ninexsurfaces.Surfaces.PRO
import expo.modules.ninexsurfaces.Surfaces.config
import expo.modules.ninexsurfaces.Surfaces.later
import expo.modules.ninexsurfaces.Surfaces.notification
import expo.modules.ninexsurfaces.Surfaces.session
import expo.modules.ninexsurfaces.Surfaces.song
import expo.modules.ninexsurfaces.Surfaces.startedService
import expo.modules.ninexsurfaces.Surfaces.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
class SurfaceServiceTest {
  @Before fun start() { TestApp.start() }

  @Test
  fun theServiceRunsOnlyWhenWanted() {
    // Not opened since boot, and no start after a restart.
    config(PRO)
    js("NinexSurfaces", "setSessionActive", true)
    // PRO is set and the session is active, but setAppInFront was never called, so no start is
    // asked for.
    assertNull(startedService())
    // Adding general.startAfterRestart to the same settings is enough for a start, with the app
    // still never brought to the front; the config push alone leads to the request.
    config("""$PRO, "general.startAfterRestart": true""")
    assertNotNull(startedService())
    // After TestApp.start() runs again, session("") pushes the empty object "{}". Without the PRO
    // flag, even the app in front and an active session ask for no start.
    TestApp.start()
    session("")
    assertNull(startedService())
  }

  @Test
  fun withTheNotificationOffOnlyADrawableOverlayRunsIt() {
    // With lockScreen.notification off, floating on does not start the service while overlays
    // cannot be drawn, which is false by default here (see getState in SurfaceStateTest).
    session("""$PRO, "lockScreen.notification": false, "floating.enabled": true""")
    assertNull(startedService())
    // After the overlay grant the settings are pushed once more, and a start is looked for only
    // after that push.
    ShadowSettings.setCanDrawOverlays(true)
    config("""$PRO, "lockScreen.notification": false, "floating.enabled": true, "floating.opacity": 80""")
    assertNotNull(startedService())
  }

  @Test
  fun withNoTrackThePlaceholderShows() {
    session()
    val service = startedService()!!
    // The notification given to startForeground and the one the NotificationManager holds under
    // SurfaceService.ID both show the placeholder.
    assertEquals("9xLyrics", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Play a song, and its lyrics show here", notification().extras.getCharSequence(Notification.EXTRA_TEXT))
    assertTrue(SurfaceService.running)
  }

  @Test
  fun unsyncedLyricsShowTitleAndArtist() {
    session()
    startedService()
    // synced = false reaches setLyrics as true in its third argument, through song's !synced.
    song(synced = false)
    // Advancing the main looper 300 ms lets the pending notification update run before it is read.
    later(300)
    val n = notification()
    assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Band", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(listOf("Previous", "Pause", "Next"), n.actions.map { it.title })
  }

  @Test
  fun syncedLyricsShowTheLineWithItsSungPartAndTheNextOne() {
    // Rate 0.0 reports the track as paused, and with hideWhenPaused left unset a pause makes the
    // notification secret (see theLockScreenCopyFollowsItsSettings).
    session("""$PRO, "lockScreen.hideWhenPaused": false""")
    startedService()
    // Rate 0.0 holds the position at 1000 ms, the end of "Hello" (0–1000) and the start of "world"
    // (1000–2000), however long later runs.
    song(rate = 0.0)
    later(300)
    val n = notification()
    val line = text(n.contentView, R.id.ninex_note_line) as Spanned
    assertEquals("Hello world", line.toString())
    val spans = line.getSpans(0, line.length, ForegroundColorSpan::class.java)
    // The unsung rest, from index 5 to 11 of "Hello world" (the space and "world"), is one span in
    // its own color.
    val rest = spans.single { line.getSpanStart(it) == 5 }
    assertEquals(0x8CFFFFFF.toInt(), rest.foregroundColor)
    assertEquals(11, line.getSpanEnd(rest))
    assertTrue(spans.filter { line.getSpanEnd(it) <= 5 }.all { it.foregroundColor != rest.foregroundColor })
    // Exactly five spans end within "Hello" (indices 0–5), and none of them shares the rest's
    // color.
    assertEquals(5, spans.filter { line.getSpanEnd(it) <= 5 }.size)
    assertEquals("Next line", text(n.contentView, R.id.ninex_note_next).toString())
    // The lock screen gets the line and the track.
    assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility)
    // The public version shows the current line as its title and "title · artist" as its text.
    assertEquals("Hello world", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Song · Band", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT))
  }

  @Test
  fun theStylesChooseTheButtons() {
    session("""$PRO, "general.notification": "lyric"""")
    startedService()
    song()
    later(300)
    // The lyric style swaps the transport buttons for offset nudges and Search.
    assertEquals(listOf("−0.5 s", "+0.5 s", "Search"), notification().actions.map { it.title })
    config("""$PRO, "general.notification": "lyric", "floating.enabled": true""")
    later(300)
    // Turning floating on puts "Hide overlays" before Search on the service that is already
    // running.
    assertEquals(listOf("−0.5 s", "+0.5 s", "Hide overlays", "Search"), notification().actions.map { it.title })
    config("""$PRO, "general.notification": "minimal"""")
    later(300)
    val n = notification()
    // The minimal style has no buttons and hides the next-line view, which is found by inflating
    // the RemoteViews.
    assertTrue(n.actions.isNullOrEmpty())
    assertEquals(View.GONE, Surfaces.inflate<View>(n.contentView, R.id.ninex_note_next).visibility)
  }

  @Test
  fun theLockScreenCopyFollowsItsSettings() {
    session("""$PRO, "lockScreen.showLine": false""")
    startedService()
    song()
    later(300)
    // With showLine off, the lock-screen title is the track title.
    assertEquals("Song", notification().publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE))
    config("""$PRO, "lockScreen.showTrack": false""")
    later(300)
    // With showTrack off and showLine no longer set, the title is the current line and there is no
    // text.
    assertEquals("Hello world", notification().publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertNull(notification().publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT))
    // Rate 0.0 pauses the track. With hideWhenPaused unset the notification turns secret, where
    // the synced-lyrics test set it false and stayed private.
    js("NinexSurfaces", "setPlayback", "k1", 1000.0, 200000.0, 0.0)
    later(300)
    assertEquals(Notification.VISIBILITY_SECRET, notification().visibility)
  }

  @Test
  fun followingThePlayerItStopsAfterTheGracePeriod() {
    session("""$PRO, "playback.followPlayer": true""")
    song()
    val service = startedService()!!
    // The track is cleared while followPlayer is on.
    js("NinexSurfaces", "setTrack", null)
    later(3000)
    // At 3000 ms the service still runs and by 4100 ms it has stopped itself, so the grace period
    // ends between those two points.
    assertFalse(shadowOf(service).isStoppedBySelf)
    later(1100)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun theJavaScriptIsHeldWhileTheServiceLives() {
    session()
    // The stub keeps one task context per React context, so it is looked up on the context the
    // host gave the modules.
    val headless = HeadlessJsTaskContext.getInstance(TestApp.host.currentReactContext!!)
    // The service is only created and never sent a start command, yet creation alone holds a
    // headless task.
    val controller = org.robolectric.Robolectric.buildService(SurfaceService::class.java).create()
    assertTrue(headless.hasActiveTasks())
    controller.destroy()
    // Destroying the service finishes that task and clears SurfaceService.running.
    assertFalse(headless.hasActiveTasks())
    assertFalse(SurfaceService.running)
  }
}
