// Stand-in for snappysmoothscroller (com.nshmura:snappysmoothscroller, not served here): where
// SnappyLinearLayoutManager.smoothScrollToPosition leaves the target item.
package com.nshmura.snappysmoothscroller;

public enum SnapType {
    /** The item's start lines up with the list's start. */
    START,
    /** The item's centre lines up with the list's centre. */
    CENTER,
    /** The item's end lines up with the list's end. */
    END,
    /** The list scrolls only until the item is fully visible. */
    VISIBLE
}
