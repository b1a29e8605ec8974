/*
 * Handles the Decline button. It removes the incoming-call notification at once, then, if the push
 * supplied a decline URL, POSTs to it on a background thread.
 */
package ge.mwork.callalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra(IncomingCallNotification.EXTRA_CALL_ID) ?: return
    IncomingCallNotification.cancel(context, callId)
    val url = intent.getStringExtra(IncomingCallNotification.EXTRA_DECLINE_URL) ?: return
    // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block must
    // run on every path or the pending result is never released.
    val pending = goAsync()
    thread {
      try {
        url.sendDecline()
      } catch (_: Exception) {
        // Best-effort: failures are ignored.
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    private fun String.sendDecline() {
      val conn = URL(this).openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.connectTimeout = 8000
      conn.readTimeout = 8000
      conn.setRequestProperty("Accept", "application/json")
      conn.responseCode // force the request
      conn.disconnect()
    }
  }
}
