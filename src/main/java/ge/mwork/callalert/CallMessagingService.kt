/*
 * Sorts incoming push messages: anything that isn't a call push with a call id goes to the Expo
 * handler, and "stop" cancels the ringing notification. A "ring" goes to the Expo handler while
 * the app is in the foreground, and otherwise posts the full-screen incoming-call notification.
 */
package ge.mwork.callalert

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

class CallMessagingService : ExpoFirebaseMessagingService() {

  /**
   * True only when this process's own pid is listed at foreground importance; a missing service or
   * process list counts as background.
   */
  private fun isInFront(context: Context): Boolean {
    val am = context.getSystemService(ActivityManager::class.java) ?: return false
    val pid = Process.myPid()
    val procs = am.runningAppProcesses ?: return false
    return procs.any {
      it.pid == pid && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data: Map<String, String> = remoteMessage.data
    val callId = data["call_id"]
    if (data["kind"] != "call" || callId == null) {
      super.onMessageReceived(remoteMessage)
      return
    }
    val action = data["action"]
    if (action == "stop") {
      IncomingCallNotification.cancel(this, callId)
      return
    }
    // Any other action, including none, is dropped without reaching the Expo handler.
    if (action != "ring") return

    if (isInFront(this)) {
      super.onMessageReceived(remoteMessage)
      return
    }

    val name = data["caller_name"] ?: "Mwork"
    val video = data["video"] == "1"
    val declineUrl = data["decline_url"]
    // A missing or non-numeric timeout gives 45 s, so 45000 ms; "30" gives 30000 ms.
    val timeoutSec = data["timeout"]?.toLongOrNull() ?: 45L
    IncomingCallNotification.show(this, callId, name, video, declineUrl, timeoutSec * 1000L)
  }
}
