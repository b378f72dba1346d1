/*
 * Hosts the index screen: a toolbar and a TabLayout linked to a ViewPager2 through a mediator,
 * with tab widths stretched to fill the screen after the first layout. The chosen tab survives
 * across instances through companion fields. onStop records the selected tab and the stop time.
 * The next onCreate combines those with optional intent extras to pick the tab to reopen and to
 * decide which pending sub-indexes to drop. Intent extras take priority over the stored tab, and
 * the stored tab is cleared once it has been applied.
 */
package net.cyteria.quran.view.activity

import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.ui.SurahListFragment
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R
import org.jetbrains.anko.childrenSequence
import app.quran.ui.BaseQuranActivity
import app.quran.ui.PageScrollRecenterCallback
import app.quran.ui.TabPagerAdapter
import app.quran.ui.TabSelectionListener
import tabs.IndexTabStrategies
import app.audio.NoOpFlag
import app.audio.getStringFormatted
import extensions.AudioTypeUtils
import java.util.Date
import java.util.concurrent.TimeUnit

class IndexActivity : BaseQuranActivity() {

    companion object{
        /**
         * Shared by all instances; onStop writes it, and onCreate reads it and then resets it to
         * null.
         */
        var savedTabIndex:Int?= null
        /**
         * Time of the last onStop; while it is null, onCreate measures the elapsed time as zero.
         */
        var lastStopTime:Date?= null
        var defaultTabIndex = 0
        /**
         * onCreate clears it when more than 60 seconds have passed since the last stop; JvmField
         * exposes it to Java as a plain static field.
         */
        @JvmField var pendingSubIndex : Int? = null
    }



    private lateinit var adapter: TabPagerAdapter


    override fun onCreate(savedInstanceState: Bundle?) {


        // The theme is set before super.onCreate so that the views inflated afterwards use it.
        setTheme(if( SettingsManager.Display.theme  == ThemeMode2.Night)  R.style.IndexTheme_Dark else R.style.IndexTheme )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // إعداد الـ ViewPager2
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)


        setSupportActionBar(toolbar)
        title = getStringFormatted(R.string.Index_Title)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Falls back to defaultTabIndex when no tab was saved, so the restore block below always
        // has an index to use.
        savedTabIndex = savedTabIndex ?: defaultTabIndex
        var tabFromIntent = false
        var segmentFromIntent = false
        val extras = intent.extras
        if (extras != null) {
            // -1 marks the extra as absent; only non-negative values override the stored tab.
            val idTab = extras.getInt("indexTabIndex",-1)
            if (idTab >= 0) {
                savedTabIndex = idTab
                tabFromIntent = true
                if (savedTabIndex == 0) {
                    defaultTabIndex = 0
                }
            }
            val subTab = extras.getInt("indexTabSubIndex",-1)
            if (subTab >= 0) {
                // The segment index is handed over through a static field, which the restore block
                // below must not clear.
                SurahListFragment.pendingSegmentIndex = subTab
                segmentFromIntent = true
            }
        }

        // تهيئة الـ Adapter والتابات
        adapter = TabPagerAdapter(this)
        viewPager.adapter = adapter

        TabLayoutMediator(tabLayout, viewPager, IndexTabStrategies.instance).attach()


        val layout = findViewById<TabLayout>(R.id.tabLayout)
        AudioTypeUtils.styleTabs(layout)

        // طريقة العرض المرنة (ViewTreeObserver)
        findViewById<TabLayout>(R.id.tabLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            // Gives each tab its label width plus an equal share of the leftover screen width; the
            // last tab takes whatever remains. Example: a 1080 px screen with labels of 101, 100
            // and 100 px gives itemWidth (1080-301)/3 = 259.67. The minimum widths become 360 and
            // 359 after truncation, and the last tab gets 1080-719 = 361, which absorbs the
            // rounding loss.
            override fun onGlobalLayout() {

                val layout = findViewById<TabLayout>(R.id.tabLayout)
                val layoutContainer = layout.getChildAt(0) as ViewGroup
                val count = layoutContainer.childCount

                // With no tab views yet, the listener removes itself and gives up, so the widths
                // are never set.
                if (count == 0) {
                    findViewById<TabLayout>(R.id.tabLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    return
                }

                val displayMetrics = layout.context.resources.displayMetrics
                val displayWidth = displayMetrics.widthPixels
                var textViewsWidth = 0f
                for (i in 0 until count) {
                    // Treats the second child of each tab view as its label; a tab without a
                    // TextView there counts as 0 px.
                    textViewsWidth += ((layoutContainer.getChildAt(i).childrenSequence().elementAtOrNull(1) as? TextView)?.width ?: 0).toFloat()
                }
                val itemWidth = (displayWidth - textViewsWidth) / count

                var widthSoFar = 0
                for (i in 0 until count) {
                    var desiredWidth = itemWidth + ((layoutContainer.getChildAt(i).childrenSequence().elementAtOrNull(1) as? TextView)?.width ?: 0)
                    layoutContainer.getChildAt(i).minimumWidth = desiredWidth.toInt()

                    if(i != count - 1) {
                        widthSoFar += layoutContainer.getChildAt(i).minimumWidth
                    }
                    else { // last item
                        layoutContainer.getChildAt(i).minimumWidth = displayWidth - widthSoFar
                    }
                }

                // Removing the listener keeps the width pass to a single run; later layouts would
                // otherwise rerun it.
                findViewById<TabLayout>(R.id.tabLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Disable item prefetch and cache more pages in the pager's inner RecyclerView
        val child = findViewById<ViewPager2>(R.id.viewPager).getChildAt(0)
        // Relies on the first child of ViewPager2 being its inner RecyclerView; the cast throws if
        // it is not.
        val recyclerView = child as RecyclerView
        recyclerView.layoutManager?.isItemPrefetchEnabled = false
        recyclerView.setItemViewCacheSize(5)
        val pager = findViewById<ViewPager2>(R.id.viewPager)
        pager.registerOnPageChangeCallback(PageScrollRecenterCallback(this))

        NoOpFlag.noOp

        // Restore the last selected tab only if the activity was stopped less than an hour ago
        val srtSoFar = savedTabIndex
        if (srtSoFar != null) {
            val tabIndex = srtSoFar
            val currentTime = Date()
            // With no recorded stop the elapsed time is 0, so the tab is restored and no pending
            // index is cleared.
            val time = lastStopTime ?: Date()
            val diff = currentTime.time - time.time
            val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
            // Example: stopped 30 minutes ago (1800 s). The segment index is cleared unless it
            // came from the intent, pendingSubIndex is cleared because more than 60 s have passed,
            // and the tab is still restored because 1800 < 3600. After two hours, the tab is
            // restored only if the intent supplied it.
            if (seconds > 20 * 60 && !segmentFromIntent) {
                SurahListFragment.pendingSegmentIndex = null
            }
            if (seconds > 60) {
                pendingSubIndex = null
            }
            if (seconds < 60 * 60 || tabFromIntent) {
                findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(tabIndex,false)
            }
            // Consumed here, so a later instance falls back to defaultTabIndex unless onStop saves
            // a tab again.
            savedTabIndex = null
        }
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(TabSelectionListener(this))
    }

    override fun onStop() {
        super.onStop()
        // Records the tab and the time together; the next onCreate uses both to decide what to
        // restore.
        savedTabIndex = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
        lastStopTime = Date()
    }
}
