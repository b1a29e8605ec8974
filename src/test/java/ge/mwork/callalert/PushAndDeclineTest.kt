/*
 * Feeds data messages to the push service and checks which ones become incoming-call notifications
 * and which are handed to Expo. Hand-offs are counted by the lines logged under Expo's messaging
 * tag. The tests expect a ring to be handled here when inBackground has marked the app's process
 * as cached. The decline tests send the Decline button's pending intent and watch a local HTTP
 * server for the request it makes.
 */
package ge.mwork.callalert

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushAndDeclineTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  /**
   * JUnit makes a new instance for each test, so every test gets a freshly created service.
   */
  private val service = Robolectric.buildService(CallMessagingService::class.java).create().get()

  private fun push(vararg data: Pair<String, String>) =
    service.onMessageReceived(RemoteMessage.Builder("calls@fcm").setData(mapOf(*data)).build())

  private fun inBackground() {
    // Reports this app's own process as cached, which reads as running in the background.
    val own = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
      importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(own))
  }

  /**
   * Every message handed to Expo writes one line under this tag, so the count equals the number of
   * hand-offs.
   */
  private fun handedToExpo() = ShadowLog.getLogsForTag("ExpoFirebaseMessaging").size

  private fun ring(callId: String, declineUrl: String?) {
    inBackground()
    // listOfNotNull drops the decline_url pair when no URL is given, so the key is left out
    // instead of being sent empty.
    push("kind" to "call", "action" to "ring", "call_id" to callId, *listOfNotNull(declineUrl?.let { "decline_url" to it }).toTypedArray())
  }

  private fun decline(callId: String) {
    // The notification is looked up by the call id's hashCode, the id it was posted under.
    val notification = shadowOf(nm).getNotification(callId.hashCode())
    notification.pending(Notification.EXTRA_DECLINE_INTENT)!!.send()
    // Idling the main looper lets the broadcast reach its receiver before the test checks
    // anything.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun aRingInTheBackgroundPostsTheIncomingCall() {
    inBackground()
    // video "1" selects the video wording, and timeout "20" seconds becomes 20_000 ms.
    push("kind" to "call", "action" to "ring", "call_id" to "c1", "caller_name" to "Nino", "video" to "1",
      "decline_url" to "http://127.0.0.1:9/decline", "timeout" to "20")

    val notification = shadowOf(nm).getNotification("c1".hashCode())
    assertEquals("Nino", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ვიდეოზარი · Mwork", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(20_000L, notification.timeoutAfter)
    val decline = notification.pending(Notification.EXTRA_DECLINE_INTENT)
    assertEquals("http://127.0.0.1:9/decline", shadowOf(decline).savedIntent.getStringExtra(IncomingCallNotification.EXTRA_DECLINE_URL))
    // Zero means the ring was handled here without being handed to Expo.
    assertEquals(0, handedToExpo())
  }

  @Test
  fun aRingWithoutNameOrValidTimeoutTakesTheDefaults() {
    inBackground()
    // With no caller_name the title falls back to the app name; the unparsable "soon" gives the
    // 45-second default, 45_000 ms.
    push("kind" to "call", "action" to "ring", "call_id" to "c1", "timeout" to "soon")

    val notification = shadowOf(nm).getNotification("c1".hashCode())
    assertEquals("Mwork", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ზარი · Mwork", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(45_000L, notification.timeoutAfter)
  }

  @Test
  fun aStopCancelsThatCall() {
    ring("c1", null)
    push("kind" to "call", "action" to "stop", "call_id" to "c1")

    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun whatIsNotABackgroundRingGoesToExpoOrIsDropped() {
    // While the app is not in the background, a ring, a non-call kind and a ring without call_id
    // are all handed on, which makes 3.
    push("kind" to "call", "action" to "ring", "call_id" to "c1")
    push("kind" to "chat", "call_id" to "c1")
    push("kind" to "call", "action" to "ring")
    assertEquals(3, handedToExpo())

    inBackground()
    // An action that is neither ring nor stop is dropped in the background: the count stays at 3
    // and nothing is posted.
    push("kind" to "call", "action" to "accept", "call_id" to "c1")
    assertEquals(3, handedToExpo())
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun declineRemovesTheCallAndPostsToItsUrl() {
    val requests = LinkedBlockingQueue<String>()
    // Port 0 lets the system pick a free port, which is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      requests.add("${exchange.requestMethod} ${exchange.requestURI}")
      // 204 with length -1 sends a reply with no body.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    server.start()
    try {
      ring("c1", "http://127.0.0.1:${server.address.port}/calls/c1/decline")
      decline("c1")

      assertEquals(0, nm.activeNotifications.size)
      // Waits up to ten seconds for the request, which need not arrive before decline returns.
      assertEquals("POST /calls/c1/decline", requests.poll(10, TimeUnit.SECONDS))
      // Another second with nothing more proves the decline was posted exactly once.
      assertEquals(null, requests.poll(1, TimeUnit.SECONDS))
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0)
    }
  }

  @Test
  fun declineWithoutAReachableUrlStillRemovesTheCall() {
    // Binds to a free port and closes it at once, leaving a port where connections are refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    ring("c1", null)
    // c1 has no URL and c2 has an unreachable one, so both declines must remove the call without
    // any request succeeding.
    ring("c2", "http://127.0.0.1:$closedPort/decline")

    decline("c1")
    decline("c2")

    assertTrue(nm.activeNotifications.isEmpty())
  }
}
