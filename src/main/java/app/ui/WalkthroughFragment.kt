/*
 * Shows a walkthrough in a ViewPager2. The list of pages is picked by LocaleFormatter.calendarMode
 * and trimmed by the param1 argument. onCreate reads param1 from the arguments. onActivityCreated
 * runs once the view exists: it builds the list, gives it to SurahPagerAdapter, and attaches the
 * indicator, the fade transformer and the button listeners. A page callback recomputes the
 * counter, the label and the previous/next visibility on every selection. That callback reads the
 * same pageNumbers list the adapter was given.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.audio.LocaleFormatter
import app.audio.getStringFormatted
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator
import net.cyteria.quran_persian.R
import kotlin.math.abs

/**
 * A simple [Fragment] subclass.
 */
class WalkthroughFragment : Fragment() {

    /**
     * This default holds only when there is no arguments bundle. A bundle without the key gives 0
     * from getInt, which takes the removeAt(0) branch when the page list is trimmed.
     */
    private var param1: Int = 1
    lateinit var adapter: SurahPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_walkthrough, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.contentViewContainer)
            ?.setOnApplyWindowInsetsListener(walkthroughInsetsListener)

        // adapter is lateinit and first assigned here, so reading it before onActivityCreated
        // throws.
        adapter = SurahPagerAdapter(requireActivity())
        // This is the default page order; calendarMode 1 and 3 replace it with other lists. Every
        // list begins with 1 then 37, and exactly one of those two is removed below.
        var pageNumbers = mutableListOf(
            1, 37, 2,3,4,5,6,38,10,11,12,13,8,9,43,7,42,14,15,16,17,18,19,45,39,20,21,22,23,24,25,26,35,36,27,28,46,47,29,30,41,44,31,32,33,34
        )
        if (LocaleFormatter.calendarMode == 1) {
            pageNumbers = mutableListOf(
                1, 37, 2,3,5,6,38,10,11,12,13,43,7,42,14,15,16,17,19,45,39,20,22,23,24,25,26,35,27,28,46,47,29,30,41,44,31,32,33,34)
        } else if (LocaleFormatter.calendarMode == 3) {
            pageNumbers = mutableListOf(
                1, 37, 2,3,4,5,6,38,10,11,12,13,43,7,42,14,15,16,17,18,40,19,45,39,20,21,22,23,24,25,26,35,36,27,28,46,47,29,30,41,44,31,32,33,34
            )
        }
        // param1 of 1 drops the 37 at index 1, so page 1 comes first. Any other value drops the
        // leading 1, so 37 comes first. The visibility rules in the page callback depend on which
        // of the two leads.
        if (param1 == 1) {
            pageNumbers.removeAt(1)
        } else {
            pageNumbers.removeAt(0)
        }
        adapter.pageNumbers = pageNumbers

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        requireView().findViewById<IndefinitePagerIndicator>(R.id.indefinitePagerIndicator).attachToViewPager2(requireView().findViewById<ViewPager2>(R.id.viewPager))

        requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The counter is 1-based: position 0 in a 45-page list reads as 1 of 45.
                requireView().findViewById<TextView>(R.id.textView).text =
                    getStringFormatted(R.string.Walkthrough_Label_CurrantPageOf, position + 1, pageNumbers.size)

                // The label is hidden on every selection and re-shown only in the next-button
                // branch below.
                requireView().findViewById<TextView>(R.id.nextButtonTextView).visibility = View.GONE

                // Previous is hidden on the first page, and also on the second page when the list
                // starts with 1.
                if (position == 0) {
                    requireView().findViewById<ImageButton>(R.id.previousButton).visibility = View.GONE
                } else if (position == 1 && pageNumbers[position - 1] == 1) {
                    requireView().findViewById<ImageButton>(R.id.previousButton).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageButton>(R.id.previousButton).visibility = View.VISIBLE
                }

                // Next is hidden on the last page and on a first page of 1. So with a leading 1,
                // position 0 shows neither arrow, and position 1 shows next plus the label. With a
                // leading 37, position 0 shows next plus the label.
                if ( position == pageNumbers.size-1) {
                    requireView().findViewById<ImageButton>(R.id.nextButton).visibility = View.GONE
                } else if (position == 0 && pageNumbers[position] == 1) {
                    requireView().findViewById<ImageButton>(R.id.nextButton).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageButton>(R.id.nextButton).visibility = View.VISIBLE

                    if ((position == 1 && pageNumbers[position - 1] == 1) || (position == 0 && pageNumbers[position] == 37))
                        requireView().findViewById<TextView>(R.id.nextButtonTextView).visibility = View.VISIBLE
                }
            }
        })
        requireView().findViewById<ViewPager2>(R.id.viewPager).setPageTransformer(WalkthroughPageTransformer())
        // Each button gets its own PagerNavigationListener for this fragment with a code: 0 for
        // close, 1 for next and 2 for previous.
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener(PagerNavigationListener(this,0))
        requireView().findViewById<ImageButton>(R.id.nextButton).setOnClickListener(PagerNavigationListener(this,1))
        requireView().findViewById<ImageButton>(R.id.previousButton).setOnClickListener(PagerNavigationListener(this,2))
    }

    /**
     * Sets the alpha of each page's title and description from its scroll offset, using pos = 1 -
     * position. The current page (position 0) gives pos 1 and alpha 1. Position 0.5 gives pos 0.5
     * and alpha 0.5. Position -0.5 gives pos 1.5 and alpha 2 - 1.5 = 0.5. Position -1 gives pos 2
     * and alpha 0.
     */
    class WalkthroughPageTransformer: ViewPager2.PageTransformer {
        override fun transformPage(view: View, position: Float) {
            val pos = 1 - position
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            val descriptionTextView = view.findViewById<TextView>(R.id.descriptionTextView)
            if (pos > 1) { // this is far right
                titleTextView.alpha = (2 - abs(pos)).toFloat()
                descriptionTextView.alpha = (2 - abs(pos)).toFloat()
            } else if (pos < -1) { // this is far left
                titleTextView.alpha = (abs(pos) - 1).toFloat()
                descriptionTextView.alpha = (abs(pos) - 1).toFloat()
            } else { // this the fragment in the centre / current Fragment
                titleTextView.alpha = abs(pos).toFloat()
                descriptionTextView.alpha = abs(pos).toFloat()
            }
        }
    }



    /** The container takes the window's top inset as padding (the pages copy it). */
    private val walkthroughInsetsListener = WalkthroughInsetsListener

    /** A view of this fragment's layout, for the pager buttons. */
    fun getCachedView(id: Int): View? = view?.findViewById(id)

    companion object {
        // This is the argument key that onCreate reads into param1.
        const val ARG_PARAM1 = "param1"
    }


}
