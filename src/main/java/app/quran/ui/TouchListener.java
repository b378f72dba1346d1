/*
 * Handles touches in two places, chosen by constructor: a press-and-hold control on the main
 * activity, and telling taps from scrolls on a page fragment. The first variant sets the
 * activity's isRepeating flag and, on release, either clears it or cancels a pending long-press
 * runnable. The second records where a touch starts, marks the fragment as scrolling while the
 * touch moves, and closes the reader when the touch ends exactly where it began. Both variants
 * return false, so the event is not consumed and other handlers still get it.
 */
package app.quran.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import net.cyteria.quran.view.activity.MainActivity;
import app.ui.PageFragment;
import app.ui.ReaderCallbacks;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Intrinsics;

public final class TouchListener implements View.OnTouchListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * These three fields hold the activity, handler and runnable for selector 0, or start Y, start
     * X and the fragment for selector 1.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ TouchListener(MainActivity mainActivity, Handler handler, Runnable runnable) {
        this.$r8$classId = 0;
        this.f$0 = mainActivity;
        this.f$1 = handler;
        this.f$2 = runnable;
    }

    public /* synthetic */ TouchListener(FloatRef floatRef, FloatRef floatRef2, PageFragment pageFragment) {
        this.$r8$classId = 1;
        this.f$0 = floatRef;
        this.f$1 = floatRef2;
        this.f$2 = pageFragment;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity this$0 = (MainActivity) this.f$0;
                Handler longPressHandler = (Handler) this.f$1;
                Runnable onLongPress = (Runnable) this.f$2;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullParameter(longPressHandler, "$longPressHandler");
                Intrinsics.checkNotNullParameter(onLongPress, "$onLongPress");
                int action = motionEvent.getAction();
                // Action 0 sets isRepeating. On action 1 or 3 a set flag is simply cleared, and
                // the pending long-press runnable is removed from the handler only when the flag
                // was already clear.
                if (action == 0) {
                    this$0.isRepeating = true;
                } else if (action == 1 || action == 3) {
                    if (this$0.isRepeating) {
                        this$0.isRepeating = false;
                    } else {
                        longPressHandler.removeCallbacks(onLongPress);
                    }
                }
                return false;
            default:
                FloatRef startY = (FloatRef) this.f$0;
                FloatRef startX = (FloatRef) this.f$1;
                PageFragment this$02 = (PageFragment) this.f$2;
                PageFragment.Companion companion2 = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(startY, "$startY");
                Intrinsics.checkNotNullParameter(startX, "$startX");
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                int action2 = motionEvent.getAction();
                // Action 0 stores the start point, action 2 marks scrolling, actions 1 and 3 run
                // the tap check and clear scrolling, and any other action is ignored.
                if (action2 != 0) {
                    if (action2 != 1) {
                        if (action2 == 2) {
                            this$02.setUserScrolling(true);
                            return false;
                        }
                        if (action2 != 3) {
                            return false;
                        }
                    }
                    // A release at the exact touch-down point counts as a tap.
                    if (motionEvent.getX() == startX.element && motionEvent.getY() == startY.element) {
                        ReaderCallbacks readerCallbacks = this$02.listener;
                        if (readerCallbacks != null) {
                            readerCallbacks.onClose();
                        } else {
                            // With no listener assigned, the close path throws an
                            // uninitialized-property exception for listener.
                            Intrinsics.throwUninitializedPropertyAccessException("listener");
                            throw null;
                        }
                    }
                    // Scrolling is cleared on every action 1 or 3, whether or not the tap closed
                    // the reader.
                    this$02.setUserScrolling(false);
                } else {
                    startY.element = motionEvent.getY();
                    startX.element = motionEvent.getX();
                }
                return false;
        }
    }
}
