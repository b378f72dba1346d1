/*
 * Reacts to the result of a Glide GIF load for a walkthrough page: a failed load hands follow-up
 * work to the main thread, and a successful one changes nothing.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.audio.ResourceFunctions as ResourceUtils

class ImageLoadListener(val fragment: WalkthroughPageFragment) : RequestListener<GifDrawable> {
 override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
  // The corner radius is 10 dp converted to pixels for the fragment's context, so the fragment
  // must still be attached when the failure arrives.
  val s = RoundedCorners(ResourceUtils.dpToPxInt(fragment.requireContext(), 10))
  Handler(Looper.getMainLooper()).post(DeferredActionTask(fragment, s))
  // Returning false lets Glide go on to its normal failure handling for the target.
  return false
 }

 override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
  val image = resource as GifDrawable
  return false
 }
}
