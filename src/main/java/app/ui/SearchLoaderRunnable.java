/*
 * Runnable for the download list fragment with two jobs chosen by kind. Kind 0 clears the search
 * view's focus when that view is found. Any other kind queries audio segments for every ayah
 * against the fragment's one selected recitation. It keeps one segment per ayah that has one and
 * stores the list as the fragment's recitationAyahs, or an empty list if the query fails.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.quran.Ayah;
import app.recitation.AudioSegment;
import app.recitation.Recitation;
import net.cyteria.quran.store.AudioSegmentLoader;
import net.cyteria.quran.store.AyahStore;
import net.cyteria.quran_persian.R;

public final class SearchLoaderRunnable implements Runnable {
    public final int kind;
    public final DownloadManagerListFragment owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DownloadManagerListFragment downloadFragment = owner;
                DownloadManagerListFragment.DownloadListCompanion companion = DownloadManagerListFragment.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadFragment, "this$0");
                SearchView searchView = (SearchView) downloadFragment.findRecyclerViewById(R.id.searchView);
                // A missing search view is skipped and run simply returns.
                if (searchView != null) {
                    searchView.clearFocus();
                    return;
                }
                return;
            default:
                // Collects the audio segments of the selected recitation, in verse order
                DownloadManagerListFragment downloadFragment2 = owner;
                DownloadManagerListFragment.DownloadListCompanion companion2 = DownloadManagerListFragment.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadFragment2, "this$0");
                ArrayList arrayList = new ArrayList();
                Map<Ayah, Map<Recitation, AudioSegment>> map = null;
                // Any Throwable from loading the ayahs or querying segments, including an unset
                // recitation, leaves map null, so recitationAyahs ends up an empty list rather
                // than the error propagating.
                try {
                    List<Ayah> ayahs = AyahStore.INSTANCE.getAyahs();
                    Recitation recitation = downloadFragment2.recitation;
                    if (recitation == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("recitation");
                        throw null;
                    }
                    // Only this recitation is requested, wrapped in a one-element list.
                    map = AudioSegmentLoader.INSTANCE.queryAudioSegments(ayahs, java.util.Collections.singletonList(recitation));
                } catch (Throwable unused) {
                    map = null;
                }
                if (map != null) {
                    // Keys are sorted with VerseOrderComparator because the Map interface does not
                    // promise any key order.
                    for (Ayah ayah : kotlin.collections.CollectionsKt.sortedWith(map.keySet(), new VerseOrderComparator<>())) {
                        Map<Recitation, AudioSegment> map2 = map.get(ayah);
                        AudioSegment audioSegment = null;
                        if (map2 != null) {
                            Recitation recitation = downloadFragment2.recitation;
                            if (recitation == null) {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("recitation");
                                throw null;
                            }
                            audioSegment = map2.get(recitation);
                        }
                        // Ayahs with no segment for this recitation are left out, so the result
                        // can be shorter than the ayah list.
                        if (audioSegment != null) {
                            arrayList.add(audioSegment);
                        }
                    }
                }
                // The field is replaced in a single assignment at the end, whether the list is
                // full, partial or empty.
                downloadFragment2.recitationAyahs = arrayList;
                return;
        }
    }

    public SearchLoaderRunnable(DownloadManagerListFragment downloadFragment, int kind) {
        this.kind = kind;
        this.owner = downloadFragment;
    }
}
