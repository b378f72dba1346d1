package app.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowInsets
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * The walkthrough draws under the status bar: its views take the window's top inset as top
 * padding.
 */
object WalkthroughInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        view.setPadding(view.paddingLeft, insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
        return insets
    }
}

/**
 * A page's animated image: once loaded it plays without end; a failed load hides the frame.
 */
class WalkthroughImageListener(private val owner: WalkthroughPageFragment) : RequestListener<GifDrawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
        owner.view?.findViewById<View>(net.cyteria.quran_persian.R.id.fameImageView)?.visibility = View.GONE
        return false
    }

    override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        resource?.setLoopCount(GifDrawable.LOOP_FOREVER)
        return false
    }
}
