/*
 * Supplies the non-null primitive Boolean type for startOngoing's isVideo argument.
 */
package ge.mwork.callalert

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object StartOngoingIsVideoTypeProvider : () -> KType {
  override fun invoke(): KType {
    return Reflection.typeOf(Boolean::class.javaPrimitiveType!!)
  }
}
