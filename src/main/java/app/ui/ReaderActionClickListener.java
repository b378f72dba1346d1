/*
 * Dispatches taps on a reader page's controls by the action number given at construction. Most
 * actions call the fragment's ReaderCallbacks listener; others toggle the bookmark of the page's
 * first ayah in the user database and bookmark store, change the translation font size, switch the
 * display theme, or reset zoom. Actions 11, 12 and every unlisted number all call onClose.
 */
package app.ui;

import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.Date;

import net.cyteria.quran.App;
import net.cyteria.quran.store.BookmarkStore;
import net.cyteria.quran.store.QuranDatabaseHolder;
import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.store.ThemeMode2;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import net.cyteria.quran_persian.R;

import app.audio.BookmarkNotifications;
import app.audio.ResourceUtils;
import app.logging.Logger;
import app.model.Bookmark;
import app.model.BookmarkType;
import app.quran.Ayah;

public final class ReaderActionClickListener implements View.OnClickListener {

    /**
     * The page whose listener, bookmark button and content view the branches use.
     */
    public final PageFragment fragment;
    /**
     * Selects the switch branch and stays fixed for the life of the listener.
     */
    public final int action;

    @Override
    public final void onClick(View it) {
        switch (this.action) {
            case 0: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onDismiss();
                break;
            }
            case 1: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onStart2();
                break;
            }
            case 2: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                // Bookmark toggle for the page's first ayah, the one updateBookmarkButton shows. A
                // tap removes an existing bookmark, or adds a new one otherwise.
                Ayah ayah = fragment.getPage().getAyahs().get(0);
                // get(0) above throws when the page has no ayahs, so any page reaching this branch
                // must hold at least one.
                if (BookmarkStore.INSTANCE.isAyahBookmarked(ayah)) {
                    try {
                        SQLiteDatabase db = QuranDatabaseHolder.UserDataDbHelper.INSTANCE.getWritableDatabase();
                        // The row is removed with direct SQL on the user-data database, matching
                        // the ayah id and type value 2, so rows of other types for that ayah
                        // remain.
                        db.execSQL("DELETE FROM BookmarkAyah WHERE idAyah = ? AND type = ?", new Integer[]{
                            ayah.getId(),
                            2
                        });
                        // The store's ayah cache is flagged dirty because the delete went around
                        // the store's own methods.
                        BookmarkStore.INSTANCE.setAyahCacheDirty(true);
                        BookmarkNotifications notifications = BookmarkNotifications.INSTANCE;
                        String action = notifications.getBookmarkAyahDeleteNotification();
                        Intent intent = new Intent(action);
                        intent.putExtra("idAyah", ayah.getId());
                        intent.putExtra("type", 1);
                        // The delete action, with extras idAyah and type, goes through
                        // LocalBroadcastManager, which delivers only within this process.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.Companion.getAppContext()).sendBroadcast(intent);
                    } catch (SQLException exception) {
                        Logger.INSTANCE.d(exception.getLocalizedMessage());
                    }
                } else {
                    int idAyah = ayah.getId();
                    BookmarkType type = BookmarkType.Bookmark;
                    Date date = new Date();
                    // The new bookmark has a null first field, type Bookmark, the current time and
                    // the ayah id, and is saved through the store rather than direct SQL.
                    Bookmark bmk = new Bookmark(null, type, date, idAyah);
                    BookmarkStore.INSTANCE.addAyahBookmark(bmk);
                }
                // Runs on both paths, so the button shows the state after the change.
                fragment.updateBookmarkButton();
                break;
            }
            case 3: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onRefresh();
                break;
            }
            case 4: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onResume3();
                ((GestureFrameLayout) fragment.findCachedView(R.id.contentView)).requestDisallowInterceptTouchEvent(true);
                break;
            }
            case 5: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onSelect();
                ((GestureFrameLayout) fragment.findCachedView(R.id.contentView)).requestDisallowInterceptTouchEvent(true);
                break;
            }
            case 6: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                // Same steps as case 5.
                listener.onSelect();
                ((GestureFrameLayout) fragment.findCachedView(R.id.contentView)).requestDisallowInterceptTouchEvent(true);
                break;
            }
            case 7: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                SettingsManager.Translations translations = SettingsManager.Translations.INSTANCE;
                // No bounds are applied here; for example, a size of 18 becomes 19, and case 8
                // takes it back to 18.
                translations.setFontSize(translations.getFontSize() + 1);
                break;
            }
            case 8: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                SettingsManager.Translations translations = SettingsManager.Translations.INSTANCE;
                translations.setFontSize(translations.getFontSize() - 1);
                break;
            }
            case 9: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ThemeMode2 settings = ResourceUtils.getSettings();
                ThemeMode2 nightMode = ThemeMode2.Night;
                // Night switches to Normal; every other theme value, not only Normal, switches to
                // Night.
                if (settings == nightMode) {
                    SettingsManager.Display instance = SettingsManager.Display.INSTANCE;
                    ThemeMode2 theme = ThemeMode2.Normal;
                    instance.setTheme(theme);
                } else {
                    SettingsManager.Display instance2 = SettingsManager.Display.INSTANCE;
                    ThemeMode2 theme2 = nightMode;
                    instance2.setTheme(theme2);
                }
                break;
            }
            case 10: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                // Delegates to the fragment alone, with no listener call.
                fragment.resetZoom();
                break;
            }
            case 11: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                // Cases 11, 12 and the default branch all end in onClose.
                listener.onClose();
                break;
            }
            case 12: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onClose();
                break;
            }
            default: {
                PageFragment fragment = this.fragment;
                PageFragment.Companion companion = PageFragment.Companion;
                ReaderCallbacks listener = fragment.listener;
                listener.onClose();
            }
        }
    }

    public ReaderActionClickListener(PageFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
}
