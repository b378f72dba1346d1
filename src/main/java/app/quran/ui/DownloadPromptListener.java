/*
 * Click handler for a download prompt that turns off one of four "show prompt" settings and then
 * runs the caller's okClosure. The setting is chosen by tafsir versus recitation and cellular
 * versus Wi-Fi. While isSavePermanentlyAskShown is false, the closure runs at once. Otherwise an
 * alert is built whose message names the prompt that was switched off, and the closure is tied to
 * that alert's dismissal.
 */
package app.quran.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.audio.ResourceUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.view.activity.MainActivity;
import net.cyteria.quran_persian.R;

public final class DownloadPromptListener implements DialogInterface.OnClickListener {
    /**
     * When true, the cellular setting and cellular message text are used instead of the Wi-Fi
     * ones.
     */
    public final boolean includeCellular;
    /**
     * When true, the tafsir setting and tafsir message text are used instead of the recitation
     * ones.
     */
    public final boolean includeTafsir;
    public final MainActivity activity;
    public final Function0<Unit> okClosure;

    /**
     * The first flag is tafsir and the second cellular, the reverse of the field order, so callers
     * must pass them in this order.
     */
    public DownloadPromptListener(boolean z, boolean z2, MainActivity mainActivity, Function0<Unit> action0) {
        this.includeTafsir = z;
        this.includeCellular = z2;
        this.activity = mainActivity;
        this.okClosure = action0;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean includeTafsir = this.includeTafsir;
        boolean includeCellular = this.includeCellular;
        MainActivity activity = this.activity;
        Function0<Unit> okClosure = this.okClosure;
        int requestCode = MainActivity.INDEX_REQUEST_CODE;
        // Example: includeTafsir false and includeCellular true clears only
        // showRecitationCellular; the other three settings keep their values.
        if (includeTafsir) {
            if (includeCellular) {
                SettingsManager.Download.instance.setShowTafsirCellular(false);
            } else {
                SettingsManager.Download.instance.setShowTafsirWiFi(false);
            }
        } else if (includeCellular) {
            SettingsManager.Download.instance.setShowRecitationCellular(false);
        } else {
            SettingsManager.Download.instance.setShowRecitationWiFi(false);
        }
        // Wrapping okClosure once lets both the direct path and the dismiss listener call the same
        // callback object.
        InvokeCallback options = new InvokeCallback(okClosure);
        if (!SettingsManager.Download.instance.isSavePermanentlyAskShown()) {
            options.invoke();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        // The message combines two localized parts, tafsir or recitation and then cellular or
        // Wi-Fi, matching the setting just cleared.
        builder.setMessage(ResourceUtils.getStringFormatted(R.string.Main_Alert_NotShowDownloadPrompt_Message, includeTafsir ? ResourceUtils.getStringFormatted(R.string.Main_Alert_NotShowDownloadPrompt_Tafsir) : ResourceUtils.getStringFormatted(R.string.Main_Alert_NotShowDownloadPrompt_Recitation), includeCellular ? ResourceUtils.getStringFormatted(R.string.Main_Alert_NotShowDownloadPrompt_Cellular) : ResourceUtils.getStringFormatted(R.string.Main_Alert_NotShowDownloadPrompt_WiFi)));
        String okText = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadPrompt_OK);
        DialogInterface.OnClickListener okListener = app.ui.DialogDismissListener.INSTANCE;
        // The OK button only uses a shared dismiss listener; the closure runs from the dismiss
        // listener set below, not from the button.
        builder.setPositiveButton(okText, okListener);
        // The dialog's dismissal, by its OK button or otherwise, runs the same callback as the direct
        // path.
        builder.setOnDismissListener(dialog -> options.invoke());
        com.kaopiz.kprogresshud.AppUtils.INSTANCE.styleDialogButtons(builder.create());
    }
}
