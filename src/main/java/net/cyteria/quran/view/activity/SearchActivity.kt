/*
 * Hosts the search screen, a tabbed ViewPager2 of content pages with a SearchView in the toolbar.
 * The companion object holds static state that outlives each instance. onStop records the selected
 * tab and the query text. onCreate restores the tab once, and onCreateOptionsMenu restores the
 * query once and also applies pendingQuery. The search view only exists once the menu is created,
 * so restoring the query happens there rather than in onCreate.
 */
package net.cyteria.quran.view.activity

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.audio.getStringFormatted
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import extensions.AudioTypeUtils
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran_persian.R
import tabs.SearchTabStrategy
import app.quran.ui.BaseQuranActivity
import app.quran.ui.ContentPagerAdapter
import app.quran.ui.SearchTabListener

class SearchActivity : BaseQuranActivity() {

    var searchView: SearchView? = null
    lateinit var adapter: ContentPagerAdapter

    /**
     * This state is shared by every instance. The saved tab and query are cleared after one
     * restore, while pendingQuery is not cleared anywhere in this class.
     */
    companion object {
        var savedTabPosition: Int? = null
        var savedQuery: String? = null
        var pendingQuery: String = ""
        var savedPageIndex: Int? = null
        var lastSearchTerm: String = ""

        /**
         * Expands the search action and drops focus from the field, then fills in the query
         * without submitting it, since submit is false.
         */
        fun expandSearchAndSetQuery(
            emptyText: TextView?,
            menu: Menu?,
            searchView: SearchView?,
            query: String?
        ) {
            emptyText?.visibility = View.INVISIBLE

            val searchItem: MenuItem? = menu?.findItem(R.id.action_search)
            searchItem?.expandActionView()
            searchView?.clearFocus()

            emptyText?.visibility = View.VISIBLE
            searchView?.setQuery(query, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate so the views inflated afterwards pick it up.
        setTheme(
            if (SettingsManager.Display.theme == ThemeMode2.Night) R.style.AppTheme_Dark else R.style.AppTheme
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(getStringFormatted(R.string.Search_Title))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        adapter = ContentPagerAdapter(this)
        findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager)
            .adapter = adapter


        // Links the tab layout to the pager pages, with SearchTabStrategy configuring each tab.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout),
            findViewById<ViewPager2>(R.id.viewPager),
            SearchTabStrategy.INSTANCE
        ).attach()

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        AudioTypeUtils.styleTabs(tabLayout)

        findViewById<ViewPager2>(R.id.viewPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Switching pages while a query is present drops focus from the search field.
                override fun onPageSelected(position: Int) {
                    searchView?.let { view ->
                        if (!view.query.isNullOrEmpty()) {
                            view.clearFocus()
                        }
                    }
                }
            })

        // The first child of ViewPager2 is cast to its inner RecyclerView; here item prefetch is
        // turned off, and below five offscreen pages are cached.
        findViewById<ViewPager2>(R.id.viewPager)
            .getChildAt(0)
            .let { child -> (child as RecyclerView).layoutManager }
            ?.let { lm ->
                lm.isItemPrefetchEnabled = false
            }

        findViewById<ViewPager2>(R.id.viewPager)
            .getChildAt(0).let { it as RecyclerView }
            .setItemViewCacheSize(5)

        // Restores the tab saved in onStop without animation, then clears the value so it applies
        // only once.
        savedTabPosition?.let { pos ->
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(pos, false)
            savedTabPosition = null
        }

        val tabLayoutListener = SearchTabListener()
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(tabLayoutListener)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // The as? cast leaves searchView null if the action view is not a SearchView, and every
        // later use tolerates null.
        val sv = menu?.findItem(R.id.action_search)?.actionView as? SearchView
        searchView = sv
        sv?.let { view ->
            view.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            view.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            view.setIconifiedByDefault(false)
        }

        // This is the SearchView's inner text field, recoloured below to match the light or dark
        // theme.
        val textView = sv?.findViewById<TextView>(R.id.search_src_text)
        sv?.maxWidth = Int.MAX_VALUE   // full width in expanded state

        textView?.let { text ->
            val isDark = SettingsManager.Display.theme == ThemeMode2.Night
            text.setTextColor(if (isDark) Color.WHITE else Color.BLACK)
            text.setHintTextColor(Color.LTGRAY)
            text.hint = getStringFormatted(R.string.Search_SearchBar_Placeholder)
            text.includeFontPadding = false
        }

        // A non-empty query saved in onStop is reapplied once and then cleared; an empty one is
        // left in place.
        savedQuery?.let { q ->
            if (q.isNotEmpty()) {
                expandSearchAndSetQuery(
                    textView,
                    menu,
                    sv,
                    q
                )
                savedQuery = null
            }
        }

        // pendingQuery is applied on every menu creation, and because it runs second it overrides
        // a restored savedQuery.
        if (pendingQuery.isNotEmpty()) {
            expandSearchAndSetQuery(
                textView,
                menu,
                sv,
                pendingQuery
            )
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        searchView?.clearFocus()
    }

    /**
     * Stores the tab and query in the companion so the next onCreate and onCreateOptionsMenu can
     * restore them; a missing search view stores null.
     */
    override fun onStop() {
        super.onStop()
        savedTabPosition = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
        savedQuery = searchView?.query?.toString()
    }
}
