/*
 * Keeps the fragment's AyahRange in step with the start and end wheel pickers and announces each
 * new endpoint. accept routes to view_0 for the start and view_1 for the end. Each updates
 * fromAyah or toAyah on the shared ayahRange, rebuilds that side's ayah column when the surah
 * changes, writes a spoken content description, and refreshes the button labels. ayahRange must be
 * initialised before any picker event, or each access throws UninitializedPropertyAccessException.
 */
package app.ui;

import app.arabic.ItemCallback;
import app.audio.ResourceUtils;
import app.quran.Ayah;
import app.quran.Surah;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import net.cyteria.quran.thirdparty.WheelView;
import net.cyteria.quran.store.AyahRange;
import net.cyteria.quran.thirdparty.OptionsPickerView;
import net.cyteria.quran_persian.R;

/**
 * Listener for the range selector's two pickers. As an ItemCallback, kind 0 handles the
 * start picker and any other kind the end picker. As a scroll-state listener, kind 2 does nothing and
 * every other kind sets notifyListener.
 */
public final class PickerChangeListener implements WheelView.OnPickerScrollStateChangedListener, ItemCallback {
    public final int kind;
    public final AyahRangeSelectorFragment2 owner;

    @Override
    public void onPickerScrollStateChanged(int index) {
        switch (kind) {
            case 2:
                AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
                AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
                break;
            default:
                AyahRangeSelectorFragment2 ayahRangeSelectorFragment22 = owner;
                AyahRangeSelectorFragment2.Companion companion2 = AyahRangeSelectorFragment2.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment22, "this$0");
                // notifyListener is true only for scroll state 0 and false for every other value.
                ayahRangeSelectorFragment22.notifyListener = index == 0;
                break;
        }
    }

    @Override
    public void accept(int firstIndex, Object firstItem, int secondIndex, Object secondItem, int thirdIndex, Object thirdItem, int changedLevel) {
        switch (kind) {
            case 0:
                view_0(firstIndex, secondIndex, changedLevel);
                break;
            default:
                view_1(firstIndex, secondIndex, changedLevel);
                break;
        }
    }

    // Level 1 means the surah column changed; otherwise the ayah column did
    void view_0(int surahIndex, int ayahIndex, int changedLevel) {
        AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
        AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
        Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
        // A surah change selects that surah's first ayah, but only when it differs from the
        // current start surah. Re-selecting the same surah keeps the chosen ayah and skips
        // refreshFromAyahs.
        if (changedLevel == 1) {
            // get(0) requires every surah in fromSurahs to have at least one ayah; an empty ayah
            // list throws here.
            Ayah firstAyah = ayahRangeSelectorFragment2.fromSurahs.get(surahIndex).getAyahs().get(0);
            Surah surah = firstAyah.getSurah();
            AyahRange ayahRange = ayahRangeSelectorFragment2.ayahRange;
            if (ayahRange == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                throw null;
            } else if (!Intrinsics.areEqual(surah, ayahRange.getFromAyah().getSurah())) {
                AyahRange ayahRange2 = ayahRangeSelectorFragment2.ayahRange;
                if (ayahRange2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                    throw null;
                }
                ayahRange2.setFromAyah(firstAyah);
                ayahRangeSelectorFragment2.refreshFromAyahs();
            }
        } else {
            // ayahIndex indexes fromAyahs directly, so that list has to match the start picker's
            // current ayah column.
            Ayah ayah = ayahRangeSelectorFragment2.fromAyahs.get(ayahIndex);
            AyahRange ayahRange3 = ayahRangeSelectorFragment2.ayahRange;
            if (ayahRange3 != null) {
                ayahRange3.setFromAyah(ayah);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                throw null;
            }
        }
        OptionsPickerView optionsPickerView = (OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.fromPickerView);
        // The description is the From label, a newline, then the Ayah template filled with the
        // surah name and the ayah's number in its surah. For example, numberInSurah 5 puts 5 in
        // args[1].
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_From));
        sb.append('\n');
        Object[] args = new Object[2];
        AyahRange ayahRange4 = ayahRangeSelectorFragment2.ayahRange;
        
        if (ayahRange4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
            throw null;
        }
        
        Surah surah2 = ayahRange4.getFromAyah().getSurah();
        // A start ayah with no surah passes null as the name argument instead of failing.
        args[0] = surah2 == null ? null : surah2.getName();
        AyahRange ayahRange5 = ayahRangeSelectorFragment2.ayahRange;
        if (ayahRange5 != null) {
            args[1] = Integer.valueOf(ayahRange5.getFromAyah().numberInSurah);
            sb.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_Ayah, args));
            optionsPickerView.setContentDescription(sb.toString());
            ((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.fromPickerView)).announceForAccessibility(((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.fromPickerView)).getContentDescription());
            // Labels are refreshed last, after ayahRange already holds the new start.
            ayahRangeSelectorFragment2.updateButtonLabels();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
        throw null;
    }

    /**
     * Mirrors view_0 for the end picker, except that a surah change selects that surah's last
     * ayah, so the end defaults to the close of the chosen surah.
     */
    void view_1(int surahIndex, int ayahIndex, int changedLevel) {
        AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
        AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
        Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
        if (changedLevel == 1) {
            // lastOrNull gives null for a surah with no ayahs, and checkNotNull then throws, so
            // every entry in toSurahs must have ayahs.
            Ayah ayah = (Ayah) CollectionsKt.lastOrNull(ayahRangeSelectorFragment2.toSurahs.get(surahIndex).getAyahs());
            Intrinsics.checkNotNull(ayah);
            Surah surah = ayah.getSurah();
            AyahRange ayahRange = ayahRangeSelectorFragment2.ayahRange;
            if (ayahRange == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                throw null;
            } else if (!Intrinsics.areEqual(surah, ayahRange.getToAyah().getSurah())) {
                AyahRange ayahRange2 = ayahRangeSelectorFragment2.ayahRange;
                if (ayahRange2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                    throw null;
                }
                ayahRange2.setToAyah(ayah);
                ayahRangeSelectorFragment2.refreshToAyahs();
            }
        } else {
            // ayahIndex indexes toAyahs, the list behind the end picker's ayah column.
            Ayah ayah2 = ayahRangeSelectorFragment2.toAyahs.get(ayahIndex);
            AyahRange ayahRange3 = ayahRangeSelectorFragment2.ayahRange;
            if (ayahRange3 != null) {
                ayahRange3.setToAyah(ayah2);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                throw null;
            }
        }
        OptionsPickerView optionsPickerView = (OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.toPickerView);
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_To));
        sb.append('\n');
        Object[] args = new Object[2];
        AyahRange ayahRange4 = ayahRangeSelectorFragment2.ayahRange;
        if (ayahRange4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
            throw null;
        }
        Surah surah3 = ayahRange4.getToAyah().getSurah();
        // As on the start side, a missing surah yields a null name argument.
        args[0] = surah3 == null ? null : surah3.getName();
        AyahRange ayahRange5 = ayahRangeSelectorFragment2.ayahRange;
        if (ayahRange5 != null) {
            args[1] = Integer.valueOf(ayahRange5.getToAyah().numberInSurah);
            sb.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_Ayah, args));
            optionsPickerView.setContentDescription(sb.toString());
            ((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.toPickerView)).announceForAccessibility(((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.toPickerView)).getContentDescription());
            ayahRangeSelectorFragment2.updateButtonLabels();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
        throw null;
    }

    public PickerChangeListener(AyahRangeSelectorFragment2 ayahRangeSelectorFragment2, int kind) {
        this.kind = kind;
        this.owner = ayahRangeSelectorFragment2;
    }
}
