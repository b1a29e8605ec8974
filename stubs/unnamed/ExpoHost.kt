/*
 * Stand-in for the Expo host (expo-modules-core inside a React Native app), which can't run here.
 * It holds only the minified types and members that CallAlertModule and its type providers call:
 * the module base, the definition builder, functions, event listeners and argument type descriptors.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Trace
import android.util.Log
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** The module base: the host sets appContext, then asks for the definition. */
abstract class di3 {
  lateinit var appContext: AppContext
  abstract fun definition(): hi3
}

/** The host's app context: b holds the React context, d() gives the current activity. */
class AppContext(val b: ContextRef, private val activity: Activity?) {
  fun d(): Activity? = activity
}

class ContextRef(private val context: Context?) {
  fun f(): Context? = context
}

/** A function of the module: its body runs on the arguments that JavaScript gave. */
class wh5(val name: String, val args: Array<ga>, val returnType: ds4, private val body: (Array<out Any?>) -> Any?) {
  fun call(vararg arguments: Any?): Any? = body(arguments)
}

/** The built definition: the module's name, its functions by name and its listeners by event. */
class hi3(val name: String, val functions: Map<String, wh5>, val listeners: Map<wc1, (Any?) -> Unit>)

/**
 * The definition builder: a converters (none here), d functions, l name, n listeners; m() builds.
 * Its second argument is a host option that this stand-in doesn't use.
 */
class gi3(val module: di3, val option: Boolean) {
  val a: Any? = null
  val d = LinkedHashMap<String, wh5>()
  var l: String? = null
  val n = LinkedHashMap<wc1, (Any?) -> Unit>()
  fun m() = hi3(l ?: module.javaClass.simpleName, d, n)
}

enum class wc1 { ACTIVITY_ENTERS_FOREGROUND, ON_NEW_INTENT }

/** A listener of an event without payload. */
class qs(val event: wc1, private val body: () -> Any?) : (Any?) -> Unit {
  override fun invoke(payload: Any?) {
    body.invoke()
  }
}

/** The listener of ON_NEW_INTENT, given the new intent. */
class nc1(private val body: (Intent) -> Unit) : (Any?) -> Unit {
  override fun invoke(payload: Any?) = body(payload as Intent)
}

/** A type read from its provider. */
class ns5(classifier: KClass<*>, provider: () -> KType) : KType by provider()

/** Kinds of argument the host converts. */
enum class gu3(val type: Class<*>) { a(Int::class.java), i(String::class.java), j(String::class.java), k(Boolean::class.java) }

object fw1 {
  fun H(kind: gu3): KClass<*> = kind.type.kotlin
}

object os1 {
  fun M(type: KType): KType = type
}

/** An argument's type with the converters it is read with. */
class ga(val type: KType, val converters: Any?)

/** The argument types the host has made, by class and nullability. */
object ka {
  val a = HashMap<Pair<KClass<*>, Boolean>, ga>()
}

/** A function's return type. */
class ds4(val type: KType)

/** Return types made so far, by class. */
object fs4 {
  val a = HashMap<Class<*>, ds4>()
}

/** r gives the type the host has made for a class, s makes one. */
object o02 {
  fun r(type: Class<*>): KType? = ka.a[Pair(type.kotlin, false)]?.type
  fun s(type: Class<*>, nullable: Boolean?): KType =
    if (nullable == true) Reflection.nullableTypeOf(type) else Reflection.typeOf(type)
}

/** Logs a warning of the host. */
object xz {
  fun k(message: String) {
    Log.w("ExpoModulesCore", message)
  }
}

/** Begins the trace section of a module's definition. */
object b85 {
  fun t(suffix: String, prefix: String, module: Class<*>) {
    Trace.beginSection(prefix + module.simpleName + suffix)
  }
}
