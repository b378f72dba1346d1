/*
 * Menu item handler for TafsirActivity that runs a highlight or unhighlight JavaScript function in
 * the tafsir web view. Case 0 calls highlightSelectedText and any other value calls
 * removeHighlightSelectedText. Each reports its result to a WebCallback tagged 1 or 2. Returning
 * false leaves the menu click unconsumed, so normal menu handling still goes ahead.
 */
package app.quran.ui;

import android.view.MenuItem;
import android.webkit.WebView;

import net.cyteria.quran.view.activity.TafsirActivity;
import net.cyteria.quran_persian.R;

public final class TafsirMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final int caseIndex;
    public final TafsirActivity tafsirActivity;

    public TafsirMenuItemListener(TafsirActivity tafsirActivity, int i) {
        this.caseIndex = i;
        this.tafsirActivity = tafsirActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.caseIndex) {
            case 0: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                ((WebView) activity.findViewById(R.id.webView)).evaluateJavascript("javascript:highlightSelectedText()", new WebCallback(activity, 1));
                return false;
            }
            default: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                ((WebView) activity.findViewById(R.id.webView)).evaluateJavascript("javascript:removeHighlightSelectedText()", new WebCallback(activity, 2));
                return false;
            }
        }
    }
}
