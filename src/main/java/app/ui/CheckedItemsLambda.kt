/*
 * Supplies segment titles by reading the shared reference on each call, so a reassigned list is
 * seen.
 */
package app.ui

import kotlin.jvm.internal.Ref.ObjectRef
import net.cyteria.quran.thirdparty.SegmentedButton

internal class CheckedItemsLambda(private val items: ObjectRef<List<String>>) :
    (SegmentedButton) -> List<String> {

    override fun invoke(button: SegmentedButton): List<String> {
        return items.element
    }
}
