/*
 * Gives a SegmentedButton its titles by reading the shared reference when invoked, so any later
 * reassignment of the list is seen.
 */
package app.quran.ui

import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton

class InitItemsLambda(private val items: Ref.ObjectRef<List<String>>) : Function1<SegmentedButton, List<String>> {
    override fun invoke(button: SegmentedButton): List<String> {
        return items.element
    }
}
