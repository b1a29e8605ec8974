package ge.mwork.callalert

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.nullableTypeOf, unlike the others, for the nullable appName argument.
 */
internal object ShowIncomingAppNameTypeProvider : () -> KType {
  override fun invoke(): KType {
    return Reflection.nullableTypeOf(String::class.java)
  }
}
