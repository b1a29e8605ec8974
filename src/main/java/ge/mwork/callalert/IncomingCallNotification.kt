/*
 * Builds, posts and cancels the ringing notification for one call, keyed by the hash of its call
 * id so that show and cancel address the same entry. show skips a call that is already showing and
 * creates the channel on first use. It then wires three pending intents: open and answer go to the
 * app's call deep link, and decline goes to DeclineReceiver with the call id and decline URL as
 * extras.
 */
package ge.mwork.callalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Full-screen incoming-call notification shown for a data-only call push:
 * channel importance HIGH, category CALL, a full-screen intent and a call
 * style with Decline / Answer. The ringtone plays on the ringer stream
 * (AudioAttributes.USAGE_NOTIFICATION_RINGTONE) and repeats (FLAG_INSISTENT).
 */
object IncomingCallNotification {

  private const val CHANNEL_ID = "incoming_calls"
  /**
   * These extra keys are shared with DeclineReceiver, which reads them back from the decline
   * intent.
   */
  const val EXTRA_CALL_ID = "callId"
  const val EXTRA_DECLINE_URL = "declineUrl"

  // Brand accent color.
  internal const val BRAND_COLOR = 0xFFF2652F.toInt()

  private fun manager(context: Context): NotificationManager =
    context.getSystemService(NotificationManager::class.java)

  /**
   * show, its duplicate check and cancel all derive the id this way, so for a given call id they
   * always address the same notification.
   */
  private fun notificationId(callId: String): Int = callId.hashCode()

  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = manager(context)
    // Returns early once the channel exists, so changes to the sound, vibration or importance
    // below reach only devices where the channel is created for the first time.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "შემომავალი ზარები",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Mwork-ის შემომავალი ვიდეოზარები თქვენთვის"
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      enableVibration(true)
      // Timings alternate wait and vibrate: no delay, 900 ms on, 700 ms off, 900 ms on, 700 ms
      // off.
      vibrationPattern = longArrayOf(0, 900, 700, 900, 700)
      setBypassDnd(false)
      setShowBadge(false)
    }
    nm.createNotificationChannel(channel)
  }

  /**
   * Below API 34 this returns true without asking; from 34 on it reports whether the notification
   * manager allows full-screen intents.
   */
  fun canUseFullScreenIntent(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return manager(context).canUseFullScreenIntent()
  }

  fun show(
    context: Context,
    callId: String,
    callerName: String,
    video: Boolean,
    declineUrl: String?,
    timeoutMs: Long,
  ) {
    // Idempotent: a repeated push for the same call doesn't re-alert.
    if (manager(context).activeNotifications.any { it.id == notificationId(callId) }) return

    ensureChannel(context)

    val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/$callId")).apply {
      setPackage(context.packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    val declineIntent = Intent(context, DeclineReceiver::class.java).apply {
      putExtra(EXTRA_CALL_ID, callId)
      // declineUrl may be null; DeclineReceiver then only cancels the notification and sends
      // nothing.
      putExtra(EXTRA_DECLINE_URL, declineUrl)
    }

    // Request codes come from the call id with a distinct offset per action, e.g. a hash of 10
    // gives 311 for answer, 312 for open and 313 for decline. Decline intents for two calls differ
    // only in extras, so without these codes they would match and FLAG_UPDATE_CURRENT would
    // overwrite one call's extras with the other's. The product wraps on Int overflow.
    val openPending = PendingIntent.getActivity(
      context,
      callId.hashCode() * 31 + 2,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val answerIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/$callId?answer=1")).apply {
      setPackage(context.packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val answerPending = PendingIntent.getActivity(
      context,
      callId.hashCode() * 31 + 1,
      answerIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val declinePending = PendingIntent.getBroadcast(
      context,
      callId.hashCode() * 31 + 3,
      declineIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val caller = Person.Builder()
      .setName(callerName)
      .setImportant(true)
      .build()

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon(context))
      .setColor(BRAND_COLOR)
      .setContentTitle(callerName)
      .setContentText(
        if (video) "ვიდეოზარი · Mwork" else "ზარი · Mwork",
      )
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(timeoutMs)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setContentIntent(openPending)
      // Shows the call over the lock screen.
      .setFullScreenIntent(openPending, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, answerPending))

    val notification = builder.build().apply {
      // FLAG_INSISTENT repeats the sound until the notification is cancelled or dismissed.
      flags = flags or Notification.FLAG_INSISTENT
    }
    manager(context).notify(notificationId(callId), notification)
  }

  fun cancel(context: Context, callId: String) {
    manager(context).cancel(notificationId(callId))
  }

  /** Monochrome status-bar icon. Resolves a dedicated "notification_icon"
   *  drawable first, falling back to the app icon. */
  private fun smallIcon(context: Context): Int {
    // getIdentifier returns 0 when no such drawable exists, which selects the app icon.
    val resId = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
    return if (resId != 0) resId else context.applicationInfo.icon
  }
}
