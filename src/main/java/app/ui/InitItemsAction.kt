/*
 * Gives a segmented button the list the shared reference holds at the moment of the call.
 */
package app.ui

import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton

class InitItemsAction(val items: Ref.ObjectRef<List<String>>) : Function1<SegmentedButton, List<String>> {
  override fun invoke(segmentedButton: SegmentedButton): List<String> {
    return items.element
  }
}
