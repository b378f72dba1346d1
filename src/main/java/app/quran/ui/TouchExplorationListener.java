/*
 * Reacts to changes in the system touch-exploration setting for one of two screens, chosen by
 * which constructor built the listener. For the main activity it walks every pager fragment, sets
 * up the accessibility web view where one is missing, switches the fragment's accessibility web
 * mode to the current setting and applies its page style again. For the tafsir screen it detaches
 * the segmented button from its parent, attaches it again and reloads the tafsir.
 */
package app.quran.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;

import extensions.ViewsKt;
import net.cyteria.quran.thirdparty.SegmentedButton;
import net.cyteria.quran.view.activity.MainActivity;
import net.cyteria.quran.view.activity.TafsirActivity;
import net.cyteria.quran_persian.R;
import app.ui.PageFragment;
import kotlin.jvm.internal.Intrinsics;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * Holds a MainActivity when the selector is 0 and a TafsirActivity when it is 1; the callback
     * casts it according to the selector.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ TouchExplorationListener(MainActivity mainActivity) {
        this.$r8$classId = 0;
        this.f$0 = mainActivity;
    }

    public /* synthetic */ TouchExplorationListener(TafsirActivity tafsirActivity) {
        this.$r8$classId = 1;
        this.f$0 = tafsirActivity;
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean z) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity this$0 = (MainActivity) this.f$0;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                for (PageFragment pageFragment : (ArrayList<PageFragment>) (ArrayList) this$0.getPagerFragments()) {
                    // A fragment with no web view gets one set up before its mode is changed.
                    if (pageFragment.getWebView() == null) {
                        pageFragment.setupAccessibilityWebView();
                    }
                    Context contextOrNull = pageFragment.getContext();
                    // The state is read through each fragment's own context, not taken from the
                    // callback argument; a fragment with no context gets false.
                    boolean z2 = false;
                    if (contextOrNull != null) {
                        z2 = ViewsKt.accessibilityManager(contextOrNull).isTouchExplorationEnabled();
                    }
                    pageFragment.setAccessibilityWebMode(z2);
                    pageFragment.setPageStyle(pageFragment.pageStyle, false);
                }
                return;
            default:
                TafsirActivity this$02 = (TafsirActivity) this.f$0;
                int i = TafsirActivity.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                ViewParent parent = ((SegmentedButton) this$02.findViewById(R.id.segmented)).getParent();
                // The button is removed only when its parent is a ViewGroup, so
                // attachSegmentedButton starts from a detached view, and loadTafsir runs after the
                // button is attached.
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup != null) {
                    viewGroup.removeView((SegmentedButton) this$02.findViewById(R.id.segmented));
                }
                this$02.attachSegmentedButton();
                this$02.loadTafsir();
                return;
        }
    }
}
