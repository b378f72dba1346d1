/*
 * Renders one walkthrough page from a page index and a list position passed as arguments. It fills
 * in the localized title and text, shows start or close buttons on closing pages, loads the page's
 * animated GIF with Glide, and applies a background and image transform chosen by the page's
 * layout. All view work happens in onActivityCreated, through getters that look up each view on
 * every access. That work needs the view to exist and needs the arguments to have been read in
 * onCreate.
 */
package app.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation
import com.bumptech.glide.request.RequestOptions

import android.widget.ImageButton

import metrics.dpToPx

import net.cyteria.quran.view.fragment.PageTourInfo as WalkthroughPage
import app.ui.PageNavClickListener as WalkthroughButtonListener
import app.ui.ImageLoadListener as WalkthroughImageListener
import net.cyteria.quran_persian.R

import app.audio.LocaleFormatter as AppLocale
import util.colorFromAttr
import app.audio.getLocalizedString as stringForKey
import app.audio.getStringFormatted as stringForRes

class WalkthroughPageFragment : Fragment() {
    /**
     * Set only when arguments exist; without them, onActivityCreated reads the uninitialised
     * lateinit and throws.
     */
    lateinit var page: WalkthroughPage
    var pageIndex = 1
    var position = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key reads as 0, which overrides the default of 1.
            pageIndex = it.getInt("param1")
            position = it.getInt("param2")
            page = WalkthroughPage(pageIndex)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_walkthrough_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        titleTextView.text = stringForKey("Walkthrough_" + page.name + "_Title")
        val name = page.name
        var description = stringForKey("Walkthrough_" + name + "_Text")
        // Three pages get their text reworded by literal, case-sensitive replacements. A phrase
        // that is not present leaves the text unchanged.
        when (name) {
            "Page28_1" -> description = description
                .replace("folder other than Quran App", "safe", false)
                .replace(
                    "\u063a\u064a\u0631 \u0645\u062c\u0644\u062f \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0642\u0631\u0622\u0646",
                    "\u0622\u0645\u0646\u064b\u0627", false
                )
                .replace(
                    "\u063a\u06cc\u0631 \u0627\u0632 \u0641\u0648\u0644\u062f\u0631 \u0627\u067e \u0642\u0631\u0622\u0646",
                    "\u0645\u0637\u0645\u0626\u0646", false
                )
            "Page6_6" -> description = description
                .replace("an iCloud", "a", false)
                .replace("\u0644\u0640 \u0622\u064a \u0643\u0644\u0627\u0648\u062f ", "", false)
                .replace("\u0622\u06cc \u06a9\u0644\u0648\u062f ", "", false)
            "Page24" -> description = description
                .replace("Dear user\n\n", "", false)
                .replace("\u0639\u0632\u064a\u0632\u064a \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\n\n", "", false)
                .replace("\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc\n\n", "", false)
        }
        descriptionTextView.text = description
        // Both buttons start hidden and are revealed below only for the last page or Page21. Both
        // listeners are wired either way, with codes 0 and 1.
        startButton.visibility = View.GONE
        closeButton.visibility = View.GONE
        startButton.setOnClickListener(WalkthroughButtonListener(this, 0))
        closeButton.setOnClickListener(WalkthroughButtonListener(this, 1))
        if (page.isLast || page.name == "Page21") {
            // The title is rebuilt as spans over its whole length, bold and 1.25 times larger.
            val title = SpannableString(titleTextView.text)
            title.setSpan(AppLocale.Fonts.defaultBoldSpan, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            title.setSpan(RelativeSizeSpan(1.25f), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleTextView.text = title
            startButton.visibility = View.VISIBLE
            descriptionTextView.gravity = Gravity.CENTER
        }
        if (page.name == "Page24") {
            // Page24 moves the guideline to 93% of the layout; every other page puts it in the
            // middle.
            guideline.setGuidelinePercent(0.93f)
        } else {
            guideline.setGuidelinePercent(0.5f)
        }
        if (page.isLast) {
            closeButton.visibility = View.VISIBLE
        } else if (page.name == "Page21") {
            startButton.text = stringForRes(R.string.Walkthrough_Page21_Start)
        }
        // The GIF is loaded only on pages without a visible start button, and never on Page24. In
        // the other cases the frame image is hidden instead.
        if (startButton.visibility != View.VISIBLE) {
            if (page.name != "Page24") {
                // Every GIF frame gets corners rounded by 22 pixels, disk caching keeps both
                // source and transformed data, and the listener receives this fragment.
                val corners = RoundedCorners(22)
                Glide.with(this).`as`(GifDrawable::class.java)
                    .load(page.imageUri.toString())
                    .listener(WalkthroughImageListener(this))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                    .optionalTransform(GifDrawable::class.java, GifDrawableTransformation(corners))
                    .into(imageView)
            } else {
                fameImageView.visibility = View.GONE
            }
        } else {
            fameImageView.visibility = View.GONE
        }
        view?.setOnApplyWindowInsetsListener(WalkthroughInsetsListener)
        // Copies the container's top padding onto the page while keeping the page's other
        // paddings.
        val container = activity?.findViewById<View>(R.id.contentViewContainer)
        if (container != null) {
            view?.let { it.setPadding(it.paddingLeft, container.paddingTop, it.paddingRight, it.paddingBottom) }
        }
        // alternate page backgrounds
        if (position % 2 == 1) {
            view?.setBackgroundColor(colorFromAttr(requireContext(), R.attr.colorBackgroundDark))
        } else {
            view?.setBackgroundColor(colorFromAttr(requireContext(), android.R.color.transparent))
        }
        // middleTop lifts the image 38 dp, middle lifts it 80 dp and adds a fade, and landscape
        // lifts it 80 dp and turns it sideways. Any other layout leaves it in place.
        if (page.imagePosition == WalkthroughPage.PageLayout.middleTop) {
            frameImageViewContainer.translationY = dpToPx(requireContext(), -38)
        } else if (page.imagePosition == WalkthroughPage.PageLayout.middle) {
            frameImageViewContainer.translationY = dpToPx(requireContext(), -80)
            // The fade runs top to bottom, from the page's own background (dark on odd positions,
            // plain otherwise) into the transparent colour.
            val colors = intArrayOf(
                if (position % 2 == 1) colorFromAttr(requireContext(), R.attr.colorBackgroundDark)
                else colorFromAttr(requireContext(), R.attr.colorBackground),
                colorFromAttr(requireContext(), android.R.color.transparent)
            )
            val fade = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
            fadeView.foreground = fade
            fadeView.visibility = View.VISIBLE
            // keep the fade in place while the image container is shifted up
            fadeView.translationY = frameImageViewContainer.translationY * -1
        } else if (page.imagePosition == WalkthroughPage.PageLayout.landscape) {
            frameImageViewContainer.translationY = dpToPx(requireContext(), -80)
            // The container turns a quarter-turn and shrinks to 0.8, while the image turns back
            // and grows 1.95 times. If the image sits inside the container, it stays upright at
            // 0.8 × 1.95 = 1.56 of its size.
            frameImageViewContainer.rotation = 90.0f
            frameImageViewContainer.scaleX = 0.8f
            frameImageViewContainer.scaleY = 0.8f
            imageView.rotation = -90.0f
            imageView.scaleX = 1.95f
            imageView.scaleY = 1.95f
        }
    }

    // The page layout's views (fragment_walkthrough_page).
    private val titleTextView get() = requireView().findViewById<android.widget.TextView>(R.id.titleTextView)
    private val descriptionTextView get() = requireView().findViewById<android.widget.TextView>(R.id.descriptionTextView)
    private val startButton get() = requireView().findViewById<com.google.android.material.button.MaterialButton>(R.id.startButton)
    private val closeButton get() = requireView().findViewById<ImageButton>(R.id.closeButton)
    private val guideline get() = requireView().findViewById<androidx.constraintlayout.widget.Guideline>(R.id.guideline)
    private val imageView get() = requireView().findViewById<android.widget.ImageView>(R.id.imageView)
    private val fameImageView get() = requireView().findViewById<android.widget.ImageView>(R.id.fameImageView)
    private val frameImageViewContainer get() = requireView().findViewById<View>(R.id.frameImageViewContainer)
    private val fadeView get() = requireView().findViewById<View>(R.id.fadeView)
    /**
     * Returns null when the fragment has no view, unlike the getters above, which throw.
     */
    fun `_$_findCachedViewById`(id: Int): View? = view?.findViewById(id)

    companion object
}
