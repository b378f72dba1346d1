/*
 * Shows today's daily ayah and those of up to 29 earlier days, newest first, in a RecyclerView,
 * and a tap on a row returns that ayah to the hosting activity as its result and finishes it.
 * onCreate fills the lists through loadAyahs, onActivityCreated builds the adapter and wires the
 * RecyclerView, and onResume rebuilds the lists when the loaded day has passed or reloadPending
 * was set. ayahs and dates are parallel lists that stay index-aligned. loadAyahs replaces both
 * list objects, so the adapter must be handed the new references after every reload.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date
import app.quran.Annotation
import app.scroll.RecyclerViewDefaults
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R

class DailyAyahFragment : Fragment() {

    private lateinit var viewAdapter: DailyAyahAdapter
    /**
     * Maps view ids to views already found; onDestroyView clears it so views from a destroyed
     * hierarchy are not handed out after the view is recreated.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * The moment loadAyahs last ran; onResume compares it with the current day to detect a day
     * change.
     */
    private var loadedDate = Date()
    private var ayahs: MutableList<Annotation> = mutableListOf()
    private var dates: MutableList<Date> = mutableListOf()
    /**
     * Public so other code can force a rebuild on the next resume; onResume resets it after
     * reloading.
     */
    var reloadPending = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadAyahs()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_daily_ayah, container, false)
    }

    override fun onDestroyView() {
        viewCache.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Example: lists built yesterday at 23:50 and resumed at 00:10 means isToday is false, so
        // a reload is forced.
        if (!DateUtils.isToday(loadedDate.time)) {
            reloadPending = true
        }
        if (reloadPending) {
            loadAyahs()
            // Without these assignments the adapter would keep showing the old lists, because
            // loadAyahs made new ones.
            viewAdapter.items = ayahs
            viewAdapter.dates = dates
            viewAdapter.notifyDataSetChanged()
            reloadPending = false
        }
    }

    /**
     * Returns the cached view, or looks it up in the current view and caches it only when found;
     * gives null before onCreateView or after the view is gone.
     */
    private fun findCachedView(id: Int): View? {
        var result = viewCache[id]
        if (result == null) {
            result = view?.findViewById(id)
            if (result != null)
                viewCache.put(id, result)
        }
        return result
    }

    /**
     * Today's ayah goes first when the repository has one; then each earlier day follows, skipping
     * days with no ayah and days before the installation day.
     */
    fun loadAyahs() {
        ayahs = mutableListOf()
        dates = mutableListOf()

        val today = Date()
        val cal = Calendar.getInstance()
        cal.time = today

        val ayah = DailyAyahRepository.getAyahOfDate(today)
        if (ayah != null) {
            ayahs.add(ayah)
            dates.add(today)
        }

        // The installation time is moved to hour, minute and second zero of its day, so any time
        // on the install day passes the cutoff.
        val startDate = SettingsManager.General.getInstallationDate()
        var calendarStartDate: Date? = null
        if (startDate != null) {
            cal.time = startDate
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            calendarStartDate = cal.time
        }

        // 30 days minus today -> 29
        cal.time = today
        // Each step moves back one day but keeps the current time of day, so the day installed 5
        // days ago at 15:00 still compares above its midnight cutoff.
        for (i in 1..29) {
            cal.add(Calendar.DATE, -1)
            var date = cal.time

            val annotation = DailyAyahRepository.getAyahOfDate(date)
            if (annotation != null) {
                // With no installation date there is no lower bound, and all 29 earlier days with
                // an ayah are kept.
                if (calendarStartDate == null || date.time >= calendarStartDate.time) {
                    ayahs.add(annotation)
                    dates.add(date)
                }
            }
        }

        loadedDate = today
    }

    /**
     * The adapter is built here with the lists loaded in onCreate; later findCachedView calls hit
     * the cache.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        viewAdapter = DailyAyahAdapter(ayahs, dates, activity)

        (findCachedView(R.id.recyclerView) as RecyclerView).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
        }

        (findCachedView(R.id.recyclerView) as RecyclerView).adapter = viewAdapter

        val itemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        (findCachedView(R.id.recyclerView) as RecyclerView).addItemDecoration(itemDecoration)

        (findCachedView(R.id.recyclerView) as RecyclerView).apply {
            RecyclerViewDefaults.setOverScroll(this, 0)
            RecyclerViewDefaults.setOverScroll(this, 1)

        }
        (findCachedView(R.id.recyclerView) as RecyclerView).apply {
            // The clicked position indexes ayahs; getOrNull makes an out-of-range position return
            // without setting a result.
            ItemClickBinder.setupItemClicks(this, object : OnItemClickListener {
                override fun onItemClick2(item: Int, view: View?) {
                    val resultIntent = Intent()
                    val annotation = ayahs.getOrNull(item)
                            ?: return

                    // Pass the ayah to open back to the Activity.
                    resultIntent.putExtra("net.cyteria.quran_persian.Ayah", AyahStore.getAyah(annotation.id))

                    // Mark the result as coming from the daily ayah tab.
                    resultIntent.putExtra("net.cyteria.quran_persian.Is_Daily_Ayah", true)

                    // With no activity attached, neither the result nor finish takes effect.
                    activity?.setResult(Activity.RESULT_OK, resultIntent)

                    // Finish the Daily Tab.
                    activity?.finish()
                }
            })
        }
    }

    companion object

}
