/*
 * Checks each function and event listener of the module through hostDefinition, reading the
 * results from Robolectric shadows of the notification manager, application and activity. The
 * helpers replay what Android does after a call: opened sends a notification's pending intent and
 * returns the link of the activity it launched, and startedService runs the service the module
 * asked to start. Both pop the next start from the application's queue, so each one must follow
 * the call that produced it. Most tests pass no activity; the lock-screen tests build one whose
 * launch intent carries the link under test.
 */
package ge.mwork.callalert

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import unnamed.wc1

@RunWith(RobolectricTestRunner::class)
class CallAlertModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  /**
   * A null link gives an ACTION_VIEW intent with no data, the case where the activity was opened
   * without a link.
   */
  private fun activity(link: String?) =
    Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup().get()

  /** Sends a pending intent as the system UI does and returns the link of the activity it opened. */
  private fun opened(pending: PendingIntent?): String {
    // The !! fails the test at once when the notification lacks that intent.
    pending!!.send()
    val started = shadowOf(app).nextStartedActivity
    // Checks that the launched intent is limited to this app's package.
    assertEquals(app.packageName, started.`package`)
    // The !! fails the test if the activity was opened without a link.
    return started.dataString!!
  }

  /** Runs the service that the module started, as Android does. */
  private fun startedService(): OngoingCallService {
    val intent = shadowOf(app).nextStartedService
    assertEquals(OngoingCallService::class.java.name, intent.component!!.className)
    // startCommand(0, 1) passes no flags and start id 1, after onCreate, so the service sees the
    // intent the module sent.
    return Robolectric.buildService(OngoingCallService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun showIncomingPostsTheRingingCallNotification() {
    // A null activity is enough here, because posting a notification needs only the context.
    hostDefinition(app, null).call("showIncoming", "u1", "Nino", true, null, 30.0)

    val posted = nm.activeNotifications.single()
    val notification = posted.notification
    // The id is the uuid's hashCode, so the same uuid always maps to the same notification, which
    // dismiss and a repeated showIncoming rely on.
    assertEquals("u1".hashCode(), posted.id)
    assertEquals("incoming_calls", notification.channelId)
    assertEquals(Notification.CATEGORY_CALL, notification.category)
    assertEquals("Nino", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ვიდეოზარი · Mwork", notification.extras.getString(Notification.EXTRA_TEXT))
    // timeoutSec 30 becomes 30 × 1000 = 30_000 ms of timeoutAfter.
    assertEquals(30_000L, notification.timeoutAfter)
    // FLAG_INSISTENT makes the sound repeat until the notification is handled.
    assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, notification.extras.getInt(Notification.EXTRA_CALL_TYPE))
    val channel = nm.getNotificationChannel("incoming_calls")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertEquals(Settings.System.DEFAULT_RINGTONE_URI, channel.sound)
    assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, channel.audioAttributes.usage)

    assertEquals("mwork://calls/u1", opened(notification.fullScreenIntent))
    assertEquals("mwork://calls/u1", opened(notification.contentIntent))
    // The Answer action opens the same call link with answer=1 added as a query.
    assertEquals("mwork://calls/u1?answer=1", opened(notification.pending(Notification.EXTRA_ANSWER_INTENT)))
    // Decline is a broadcast rather than an activity, so its saved intent is inspected instead of
    // being sent.
    val decline = shadowOf(notification.pending(Notification.EXTRA_DECLINE_INTENT)).savedIntent
    assertEquals(DeclineReceiver::class.java.name, decline.component!!.className)
    assertEquals("u1", decline.getStringExtra(IncomingCallNotification.EXTRA_CALL_ID))
  }

  @Test
  fun aRepeatedUuidPostsOnceAndAnotherPostsItsOwn() {
    val callAlert = hostDefinition(app, null)
    callAlert.call("showIncoming", "u1", "Nino", true, null, 30.0)
    callAlert.call("showIncoming", "u1", "Nino", true, null, 30.0)
    callAlert.call("showIncoming", "u2", "Giorgi", false, "Mwork", 45.0)

    // The second post of u1 reuses u1's id and replaces the first, so three calls leave two
    // notifications.
    assertEquals(2, shadowOf(nm).allNotifications.size)
    val voice = shadowOf(nm).getNotification("u2".hashCode())
    // hasVideo false selects the voice wording, which is followed by the appName that was passed.
    assertEquals("ზარი · Mwork", voice.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun dismissCancelsThatCallOnly() {
    val callAlert = hostDefinition(app, null)
    callAlert.call("showIncoming", "u1", "Nino", true, null, 30.0)
    callAlert.call("showIncoming", "u2", "Giorgi", false, null, 30.0)

    callAlert.call("dismiss", "u1")

    // Only u2's id remains, so dismissing u1 did not touch the other call.
    assertEquals(listOf("u2".hashCode()), nm.activeNotifications.map { it.id })
  }

  @Test
  fun startOngoingRunsTheServiceInTheForeground() {
    hostDefinition(app, null).call("startOngoing", "u1", "Nino", true)

    val service = startedService()
    val notification = shadowOf(service).lastForegroundNotification
    // The foreground notification is expected under 7301, not under the uuid's hash.
    assertEquals(7301, shadowOf(service).lastForegroundNotificationId)
    // A video call asks for both the microphone and the camera type, joined as bits.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    assertEquals("ongoing_calls", notification.channelId)
    assertEquals("Nino", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("მიმდინარე ვიდეოზარი", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.CallStyle.CALL_TYPE_ONGOING, notification.extras.getInt(Notification.EXTRA_CALL_TYPE))
    assertEquals("mwork://calls/u1", opened(notification.contentIntent))
    // Hang Up opens the call link with end=1 added.
    assertEquals("mwork://calls/u1?end=1", opened(notification.pending(Notification.EXTRA_HANG_UP_INTENT)))
  }

  @Test
  fun aVoiceCallNeedsTheMicrophoneOnly() {
    hostDefinition(app, null).call("startOngoing", "u1", "Nino", false)

    val service = startedService()
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
  }

  @Test
  fun aStartWithoutCallIdStopsTheService() {
    // A bare Intent carries no call id, so the service stops itself without ever posting a
    // foreground notification.
    val service = Robolectric.buildService(OngoingCallService::class.java, Intent()).create().startCommand(0, 1).get()

    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun stopOngoingStopsTheService() {
    hostDefinition(app, null).call("stopOngoing")

    // The stop is recorded even though nothing was started in this test.
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  /** The system's answer on full-screen intents, which Robolectric's notification service lacks. */
  @Implements(NotificationManager::class)
  class FullScreenIntentShadow : ShadowNotificationManager() {
    /**
     * Robolectric calls this in place of NotificationManager.canUseFullScreenIntent while the
     * shadow is configured on a test.
     */
    @Implementation
    protected fun canUseFullScreenIntent() = allowed

    companion object {
      /**
       * This is companion state, so it is shared by every shadow instance and keeps its last
       * value; it starts as false.
       */
      var allowed = false
    }
  }

  @Test
  @Config(shadows = [FullScreenIntentShadow::class])
  fun canUseFullScreenIntentAnswersWhatTheSystemAllows() {
    val callAlert = hostDefinition(app, null)
    // Trying both values makes a module that returns a constant fail.
    for (allowed in listOf(true, false)) {
      FullScreenIntentShadow.allowed = allowed
      assertEquals(allowed, callAlert.call("canUseFullScreenIntent"))
    }
  }

  @Test
  fun openFullScreenIntentSettingsOpensThisAppsScreen() {
    hostDefinition(app, null).call("openFullScreenIntentSettings")

    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
    assertEquals("package:${app.packageName}", started.dataString)
    // NEW_TASK is needed because the start comes from the application context, not from an
    // activity.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun setShowOverLockScreenTurnsBothFlagsOnAndOff() {
    val activity = activity(null)
    val callAlert = hostDefinition(app, activity)

    callAlert.call("setShowOverLockScreen", true)
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    callAlert.call("setShowOverLockScreen", false)
    assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)

    // With no activity the call does nothing and returns null instead of throwing.
    assertNull(hostDefinition(app, null).call("setShowOverLockScreen", true))
  }

  @Test
  fun enteringTheForegroundOnACallsLinkShowsOverTheLockScreen() {
    // Cases: a calls link shows over the lock screen, a link to another path does not, and no link
    // does not.
    for ((link, shown) in listOf("mwork://calls/u1" to true, "mwork://chats/u1" to false, null to false)) {
      val activity = activity(link)
      hostDefinition(app, activity).listeners.getValue(wc1.ACTIVITY_ENTERS_FOREGROUND)(null)
      // The link is the assertion message, so a failure names the case that failed.
      assertEquals(link, shown, shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    }
  }

  @Test
  fun aNewIntentWithACallsLinkShowsOverTheLockScreen() {
    for ((link, shown) in listOf("mwork://calls/u1" to true, "mwork://chats/u1" to false)) {
      // The activity starts without a link, so only the new intent can turn the flags on.
      val activity = activity(null)
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
      hostDefinition(app, activity).listeners.getValue(wc1.ON_NEW_INTENT)(intent)
      assertEquals(link, shown, shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    }
  }
}
