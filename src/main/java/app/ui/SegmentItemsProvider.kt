/*
 * Returns the labels held in the shared reference at call time, so later reassignment is seen.
 */
package app.ui

import net.cyteria.quran.thirdparty.SegmentedButton
import kotlin.jvm.internal.Ref

class SegmentItemsProvider(private val items: Ref.ObjectRef<List<String>>)
    : Function1<SegmentedButton, List<String>> {
    override fun invoke(segmentedButton: SegmentedButton): List<String> = items.element
}
