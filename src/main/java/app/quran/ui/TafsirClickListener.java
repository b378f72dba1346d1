/*
 * Click handler for TafsirActivity's text controls, chosen by caseIndex. Case 0 zooms the web view
 * in and case 1 zooms it out. Case 2 and all other values switch the tafsir text between Persian
 * and English based on the locale. Zoom keeps the activity's level between 1 and 5 and moves the
 * WebView's text zoom by one zoom step per level.
 */
package app.quran.ui;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.audio.LocaleFormatter;

import net.cyteria.quran.view.activity.TafsirActivity;
import net.cyteria.quran_persian.R;

public final class TafsirClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final TafsirActivity tafsirActivity;

    public TafsirClickListener(TafsirActivity tafsirActivity, int i) {
        this.caseIndex = i;
        this.tafsirActivity = tafsirActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.caseIndex) {
            case 0: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                // Example: at level 4 the next level is 5, which is applied and text zoom rises
                // one step; at level 5 the next would be 6, so the click does nothing.
                int level = activity.getZoomLevel() + 1;
                if (level <= 5) {
                    activity.applyZoomLevel(level);
                    WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
                    // Text zoom is changed relative to its current value, not recomputed from the
                    // level, so level and text zoom stay in step only through these two cases.
                    settings.setTextZoom(settings.getTextZoom() + activity.getZoomStep());
                    return;
                }
                return;
            }
            case 1: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                int level = activity.getZoomLevel();
                // Example: level 2 drops to 1; at level 1 the result 0 is below the floor and
                // nothing changes, neither level nor text zoom.
                if (level - 1 >= 1) {
                    activity.applyZoomLevel(level - 1);
                    WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
                    settings.setTextZoom(settings.getTextZoom() - activity.getZoomStep());
                    return;
                }
                return;
            }
            case 2: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                // Case 2 shows the language matching the locale: Persian under a Persian locale,
                // otherwise English.
                if (LocaleFormatter.INSTANCE.isPersianLocale()) {
                    activity.showPersianText();
                    return;
                } else {
                    activity.showEnglishText();
                    return;
                }
            }
            default: {
                TafsirActivity activity = this.tafsirActivity;
                int requestCode = TafsirActivity.REQUEST_CODE;
                // The default case is the reverse of case 2, showing the language other than the
                // locale's.
                if (LocaleFormatter.INSTANCE.isPersianLocale()) {
                    activity.showEnglishText();
                    return;
                } else {
                    activity.showPersianText();
                    return;
                }
            }
        }
    }
}
