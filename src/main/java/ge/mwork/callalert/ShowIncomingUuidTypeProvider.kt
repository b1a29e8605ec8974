/*
 * Supplies the non-null String type for showIncoming's uuid argument.
 */
package ge.mwork.callalert

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object ShowIncomingUuidTypeProvider : () -> KType {
  override fun invoke(): KType {
    return Reflection.typeOf(String::class.java)
  }
}
