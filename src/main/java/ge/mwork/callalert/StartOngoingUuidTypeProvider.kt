/*
 * Supplies the non-null String type for startOngoing's uuid argument.
 */
package ge.mwork.callalert

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object StartOngoingUuidTypeProvider : () -> KType {
  override fun invoke(): KType {
    return Reflection.typeOf(String::class.java)
  }
}
