/*
 * Makes accessibility services report the host as a ListView and offer a select action labeled
 * "context"; the constructor ignores its argument.
 */
package app.arabic;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import net.cyteria.quran.thirdparty.OptionsPickerView;

public class ListAccessibilityDelegate extends View.AccessibilityDelegate {
    public ListAccessibilityDelegate(OptionsPickerView optionsPickerView) {
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(ListView.class.getName());
        // Added after super, so it extends the default node info rather than replacing it.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SELECT, "context"));
    }
}
