/*
 * Keeps an answered call alive as a foreground service with a low-importance ongoing-call
 * notification. start packs the call id, name and video flag into the intent, and onStartCommand
 * reads them back. It then builds the notification and promotes the service to the foreground with
 * the microphone service type, plus camera for video. Tapping the notification and its hang-up
 * action both open the app's call deep link, the latter with end=1, so ending the call is left to
 * the app.
 */
package ge.mwork.callalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps an active call running, with an ongoing-call
 * notification offering a hang-up action.
 */
class OngoingCallService : Service() {

  companion object {
    private const val CHANNEL_ID = "ongoing_calls"
    /**
     * Fixed id, so a second start replaces the current notification rather than adding another.
     */
    private const val NOTIFICATION_ID = 7301
    private const val EXTRA_CALL_ID = "callId"
    private const val EXTRA_NAME = "name"
    private const val EXTRA_VIDEO = "video"

    fun start(context: Context, callId: String, name: String, video: Boolean) {
      val intent = Intent(context, OngoingCallService::class.java).apply {
        putExtra(EXTRA_CALL_ID, callId)
        putExtra(EXTRA_NAME, name)
        putExtra(EXTRA_VIDEO, video)
      }
      // From API 26 the service is started with startForegroundService, which obliges it to call
      // startForeground soon after; onStartCommand does so.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      // Stopping the service also removes its foreground notification.
      context.stopService(Intent(context, OngoingCallService::class.java))
    }

    private fun ensureChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = context.getSystemService(NotificationManager::class.java)
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "მიმდინარე ზარი", NotificationManager.IMPORTANCE_LOW).apply {
          description = "Mwork-ის ზარის ხანგრძლივად ფონური მიკროფონისთვის"
          setShowBadge(false)
        },
      )
    }

    private fun smallIcon(context: Context): Int {
      val id = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
      return if (id != 0) id else context.applicationInfo.icon
    }

    private fun build(context: Context, callId: String, name: String, video: Boolean): Notification {
      ensureChannel(context)
      val caller = Person.Builder()
        .setName(name)
        .setImportant(true)
        .build()
      val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/$callId")).apply {
        setPackage(context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
      // Offsets 4 and 5 follow the 1 to 3 used by IncomingCallNotification, so these pending
      // intents never share a request code with the ringing ones for the same call.
      val openPending = PendingIntent.getActivity(
        context,
        callId.hashCode() * 31 + 4,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val endIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/$callId?end=1")).apply {
        setPackage(context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
      val endPending = PendingIntent.getActivity(
        context,
        callId.hashCode() * 31 + 5,
        endIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      return NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(smallIcon(context))
        .setColor(IncomingCallNotification.BRAND_COLOR)
        .setContentTitle(name)
        .setContentText(if (video) "მიმდინარე ვიდეოზარი" else "მიმდინარე ზარი")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setUsesChronometer(true)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(openPending)
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, endPending))
        .build()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or one without a call id stops the service; START_NOT_STICKY means the system
    // won't later restart it with a null intent.
    val callId = intent?.getStringExtra(EXTRA_CALL_ID) ?: run {
      stopSelf()
      return START_NOT_STICKY
    }
    val isVideo = intent.getBooleanExtra(EXTRA_VIDEO, false)
    // A missing name falls back to a fixed default title.
    val name = intent.getStringExtra(EXTRA_NAME) ?: "Mwork"
    val notification = build(this, callId, name, isVideo)

    // Foreground service types are passed from API 30 on; a video call also
    // needs the camera type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      var fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      if (isVideo) {
        fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    return START_NOT_STICKY
  }
}
