package ge.mwork.callalert

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import java.io.File
import org.json.JSONObject
import unnamed.AppContext
import unnamed.ContextRef
import unnamed.di3
import unnamed.hi3

/**
 * Does the Expo host's part: creates the module that expo-module.config.json names, gives it the
 * app context and current activity, and asks for its definition.
 */
fun hostDefinition(context: Context, activity: Activity?): hi3 {
  val config = JSONObject(File("expo-module.config.json").readText())
  val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
  val module = Class.forName(name).getDeclaredConstructor().newInstance() as di3
  module.appContext = AppContext(ContextRef(context), activity)
  return module.definition()
}

/** Calls a module function by name, as JavaScript does. */
fun hi3.call(function: String, vararg args: Any?): Any? = functions.getValue(function).call(*args)

/** A notification's pending intent kept under the given extra, such as its Decline button's. */
fun Notification.pending(key: String): PendingIntent? = extras.getParcelable(key, PendingIntent::class.java)
