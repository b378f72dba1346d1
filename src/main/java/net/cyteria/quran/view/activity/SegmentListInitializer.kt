package net.cyteria.quran.view.activity

import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton

/**
 * Supplies the segment labels by reading the shared Ref at call time, so it returns whichever list
 * was set last, reversed or not.
 */
class SegmentListInitializer(private val items: Ref.ObjectRef<List<String>>) : Function1<SegmentedButton, List<String>> {

    override fun invoke(segmentedButton: SegmentedButton): List<String> {
        return items.element
    }
}
