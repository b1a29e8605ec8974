/*
 * Builds the definition of a module named "CallAlert": seven functions that forward to
 * IncomingCallNotification, OngoingCallService or the system settings screen, plus two listeners
 * for activity foregrounding and new intents. Each function's arguments are described by ga
 * objects, taken from the ka.a cache or built from the matching type-provider object, and its
 * lambda reads the values back from args by the same position. Every path that changes lock-screen
 * behaviour posts a runnable to the activity's UI thread, and that runnable calls
 * showOverLockScreen. The forwarding lambdas need the context getter to find a context, since each
 * dereferences it with !!.
 */
package ge.mwork.callalert

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.provider.Settings
import kotlin.jvm.internal.Reflection
import unnamed.b85
import unnamed.di3
import unnamed.ds4
import unnamed.fs4
import unnamed.fw1
import unnamed.ga
import unnamed.gi3
import unnamed.gu3
import unnamed.hi3
import unnamed.ka
import unnamed.nc1
import unnamed.ns5
import unnamed.o02
import unnamed.os1
import unnamed.qs
import unnamed.wc1
import unnamed.wh5
import unnamed.xz

class CallAlertModule : di3() {

  private val context: Context?
    get() {
      // Resolved on every access instead of stored, so a context that becomes available later is
      // picked up; when absent, a message goes to xz.k and null is returned.
      val ctx = appContext.b.f()
      if (ctx != null) return ctx
      xz.k("React Application Context is null")
      return null
    }

  internal fun showOverLockScreen(activity: Activity, on: Boolean) {
    // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1); on older devices this does
    // nothing, and the same flag is always applied to both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
    }
  }

  // Cached return-type descriptor for the given class, created on first use
  private fun <T> returnType(type: Class<T>): ds4 {
    val cached = fs4.a[type] as ds4?
    if (cached != null) return cached
    // o02.s(type, null) is reached only when o02.r(type) returns null; the new descriptor is
    // stored before returning, so later calls for the same class get it from the cache.
    val created = ds4(o02.r(type) ?: o02.s(type, null))
    fs4.a[type] = created
    return created
  }

  override fun definition(): hi3 {
    b85.t(".ModuleDefinition", "[ExpoModulesCore] ", CallAlertModule::class.java)
    try {
      val builder = gi3(this, false)
      // These are the builder's own maps (d, n, a), so entries put into them below become part of
      // what builder.m() returns.
      val functions = builder.d
      val listeners = builder.n
      val converters = builder.a
      builder.l = "CallAlert"

      // showIncoming(uuid, callerName, hasVideo, appName, timeoutSec)
      val uuidArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.i), ShowIncomingUuidTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(String::class.java)), converters)
      // Each argument first looks up ka.a by Kotlin class plus a nullability flag; on a miss a new
      // ga is built from ns5 with the type-provider object, and if that throws, runCatching falls
      // back to os1.M over a plain Reflection type.
      val callerNameArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.i), ShowIncomingCallerNameTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(String::class.java)), converters)
      // Boolean and Int keys use javaObjectType, the boxed class, while the providers and fallback
      // types use the primitive class.
      val hasVideoArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(Boolean::class.javaObjectType), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.k), ShowIncomingHasVideoTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(Boolean::class.java)), converters)
      // This key alone uses true, and it is paired with Reflection.nullableTypeOf and
      // ShowIncomingAppNameTypeProvider, matching the nullable appName cast below.
      val appNameArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), true)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.j), ShowIncomingAppNameTypeProvider) }.getOrNull() ?: os1.M(Reflection.nullableTypeOf(String::class.java)), converters)
      val timeoutSecArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(Int::class.javaObjectType), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.a), ShowIncomingTimeoutSecTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(Int::class.java)), converters)
      // The order of this array fixes the args indices read below: uuid 0, callerName 1, hasVideo
      // 2, appName 3, timeoutSec 4.
      functions["showIncoming"] = wh5(
        "showIncoming",
        arrayOf(uuidArg, callerNameArg, hasVideoArg, appNameArg, timeoutSecArg),
        returnType(Unit::class.java)
      ) { args: Array<out Any?> ->
        val uuid = args[0] as String
        val callerName = args[1] as String
        val hasVideo = args[2] as Boolean
        val appName = args[3] as String?
        val timeoutSec = (args[4] as Number).toInt()
        // Multiplying by the Long 1000L makes the product a Long in milliseconds, so it cannot
        // overflow Int: 30 gives 30000. Any Number is accepted and truncated by toInt, so 2.9
        // becomes 2 seconds, 2000 ms. context!! throws if the getter returned null.
        IncomingCallNotification.show(context!!, uuid, callerName, hasVideo, appName, timeoutSec * 1000L)
        Unit
      }

      // dismiss(uuid)
      val dismissUuidArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.i), DismissUuidTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(String::class.java)), converters)
      // Takes only the uuid, the same key that showIncoming received for the notification.
      functions["dismiss"] = wh5("dismiss", arrayOf(dismissUuidArg), returnType(Unit::class.java)) { args: Array<out Any?> ->
        val uuid = args[0] as String
        IncomingCallNotification.cancel(context!!, uuid)
        Unit
      }

      // startOngoing(uuid, callerName, isVideo)
      val ongoingUuidArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.i), StartOngoingUuidTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(String::class.java)), converters)
      val ongoingCallerNameArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(String::class.java), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.i), StartOngoingCallerNameTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(String::class.java)), converters)
      val isVideoArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(Boolean::class.javaObjectType), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.k), StartOngoingIsVideoTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(Boolean::class.java)), converters)
      // Array order gives the args indices uuid 0, callerName 1, isVideo 2, which the lambda
      // passes to OngoingCallService.start in that order.
      functions["startOngoing"] = wh5(
        "startOngoing",
        arrayOf(ongoingUuidArg, ongoingCallerNameArg, isVideoArg),
        returnType(Unit::class.java)
      ) { args: Array<out Any?> ->
        val uuid = args[0] as String
        val callerName = args[1] as String
        val isVideo = args[2] as Boolean
        OngoingCallService.start(context!!, uuid, callerName, isVideo)
        Unit
      }

      // stopOngoing()
      functions["stopOngoing"] = wh5("stopOngoing", arrayOf<ga>(), returnType(Any::class.java)) { _: Array<out Any?> ->
        OngoingCallService.stop(context!!)
        Unit
      }

      // canUseFullScreenIntent() -> Boolean
      functions["canUseFullScreenIntent"] = wh5("canUseFullScreenIntent", arrayOf<ga>(), returnType(Any::class.java)) { _: Array<out Any?> ->
        IncomingCallNotification.canUseFullScreenIntent(context!!)
      }

      // openFullScreenIntentSettings() — opens the per-app full-screen-intent
      // settings screen (prefilled with package: URI), API 34+ only
      functions["openFullScreenIntentSettings"] = wh5("openFullScreenIntentSettings", arrayOf<ga>(), returnType(Any::class.java)) { _: Array<out Any?> ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context!!.packageName}"))
          // Needed because startActivity is called on a Context that need not be an Activity, and
          // Android requires a new task for that.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context!!.startActivity(intent)
        }
        // Returned on both branches, so the result does not show whether the settings screen was
        // started.
        Unit
      }

      // setShowOverLockScreen(show: Boolean)
      val showArg = ka.a[Pair(Reflection.getOrCreateKotlinClass(Boolean::class.javaObjectType), false)] as ga?
        ?: ga(runCatching { ns5(fw1.H(gu3.k), SetShowOverLockScreenShowTypeProvider) }.getOrNull() ?: os1.M(Reflection.typeOf(Boolean::class.java)), converters)
      // The flag is applied later on the UI thread, after this lambda has already returned.
      functions["setShowOverLockScreen"] = wh5("setShowOverLockScreen", arrayOf(showArg), returnType(Unit::class.java)) { args: Array<out Any?> ->
        val show = args[0] as Boolean
        val activity = appContext.d()
        if (activity != null) {
          activity.runOnUiThread(SetOverLockScreenRunnable(this@CallAlertModule, activity, show))
          Unit
        } else {
          // With no current activity nothing changes, and the function returns null instead of
          // Unit.
          null
        }
      }

      // Auto show-over-lock-screen when app foregrounds on calls deep link
      listeners[wc1.ACTIVITY_ENTERS_FOREGROUND] = qs(wc1.ACTIVITY_ENTERS_FOREGROUND, object : () -> Any {
        override fun invoke(): Any {
          val activity = appContext.d()
          if (activity != null) {
            // Reads the intent that started the activity; a missing intent or data gives a null
            // host and is ignored.
            val data = activity.intent?.data
            // Only a host of exactly "calls" triggers; this listener only ever passes true, so
            // turning the flags off is left to setShowOverLockScreen(false).
            if (data?.host == "calls") {
              activity.runOnUiThread(ShowOverLockOnForegroundRunnable(this@CallAlertModule, activity))
            }
          }
          return Unit
        }
      })

      listeners[wc1.ON_NEW_INTENT] = nc1 { intent: Intent ->
        val activity = appContext.d()
        if (activity != null) {
          // Checks the newly delivered intent, not activity.intent, so a calls link arriving while
          // the activity already runs is caught here.
          val data = intent.data
          if (data?.host == "calls") {
            activity.runOnUiThread(ShowOverLockOnNewIntentRunnable(this@CallAlertModule, activity))
          }
        }
      }

      return builder.m()
    } finally {
      // Runs whether the builder returns or throws, so the trace section is ended on both paths.
      Trace.endSection()
    }
  }
}
