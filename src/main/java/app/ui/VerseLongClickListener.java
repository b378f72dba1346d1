/*
 * Handles a long press on a verse glyph of a PageFragment. The view's Integer tag names the ayah,
 * which is highlighted, and the bounding box of every glyph layout with the same tag is measured.
 * That box, the matching Ayah from the page and the pressed view go to the fragment's listener
 * through onBindItem. The content view then asks its ancestors not to intercept the touch, and the
 * press is always reported as consumed.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import app.quran.Ayah;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import net.cyteria.quran.view.fragment.PlayState;
import net.cyteria.quran_persian.R;
import java.util.Collections;

public final class VerseLongClickListener implements View.OnLongClickListener {
    public final PageFragment owner;

    @Override
    public final boolean onLongClick(View view) {
        PageFragment pageFragment = this.owner;
        PageFragment.Companion companion = PageFragment.Companion;
        Intrinsics.checkNotNullParameter(pageFragment, "this$0");

        Intrinsics.checkNotNullExpressionValue(view, "it");
        Object tag = view.getTag();
        Integer num = null;
        // A view without an Integer tag skips the highlight and the listener call, but still
        // reaches the intercept request and returns true.
        if (tag instanceof Integer) {
            num = (Integer) tag;
        }
        if (num != null) {
            pageFragment.updateAyahBackgrounds(Collections.singletonList(num));
            pageFragment.highlightAyah(num, PlayState.Normal, false);
            Iterator it = pageFragment.getGlyphLayouts().iterator();
            // Right and bottom start at Float.MIN_VALUE, and left and top start at
            // Float.MAX_VALUE, so the first matching layout sets all four. With no matching
            // layout, they keep these starting values.
            float f = Float.MIN_VALUE;
            float f2 = Float.MAX_VALUE;
            float f3 = Float.MAX_VALUE;
            float f4 = Float.MIN_VALUE;
            while (it.hasNext()) {
                ConstraintLayout constraintLayout = (ConstraintLayout) it.next();
                if (Intrinsics.areEqual(constraintLayout.getTag(), num)) {
                    float x = constraintLayout.getX();
                    float y = constraintLayout.getY();
                    float x2 = constraintLayout.getX() + ((float) constraintLayout.getWidth());
                    float y2 = constraintLayout.getY() + ((float) constraintLayout.getHeight());
                    if (x < f2) {
                        f2 = x;
                    }
                    if (y < f3) {
                        f3 = y;
                    }
                    if (x2 > f) {
                        f = x2;
                    }
                    if (y2 > f4) {
                        f4 = y2;
                    }
                }
            }
            // The Rect gets the left and top edges followed by the box's width and height. For
            // glyphs spanning x 10 to 50 and x 40 to 90, that is left 10 and width 80.
            Rect rect = new Rect((int) f2, (int) f3, (int) (f - f2), (int) (f4 - f3));
            Iterator it2 = pageFragment.getPage().getAyahs().iterator();
            while (true) {
                if (it2.hasNext()) {
                    Object next = it2.next();
                    // The ayah is matched by getNumberInJuz against the number in the view tag.
                    // Only the first match is passed on, and no match means no callback.
                    if (((Ayah) next).getNumberInJuz() == num.intValue()) {
                        Ayah ayah = (Ayah) next;
                        ReaderCallbacks readerCallbacks = pageFragment.listener;
                        if (readerCallbacks != null) {
                            readerCallbacks.onBindItem(ayah, rect, pageFragment, view);
                            break;
                        } else {
                            // A match found while listener is still unset throws, as an
                            // uninitialized Kotlin lateinit property would.
                            Intrinsics.throwUninitializedPropertyAccessException("listener");
                            throw null;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        ((GestureFrameLayout) pageFragment.findCachedView(R.id.contentView)).requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public VerseLongClickListener(PageFragment owner) {
        this.owner = owner;
    }
}
