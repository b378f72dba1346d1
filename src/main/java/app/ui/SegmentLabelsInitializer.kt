/*
 * Returns the label list held in the shared Ref at call time and ignores the button argument.
 */
package app.ui

import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton

class SegmentLabelsInitializer(
    private val labels: Ref.ObjectRef<List<String>>
) : (SegmentedButton) -> List<String> {
    override fun invoke(button: SegmentedButton): List<String> = labels.element
}
