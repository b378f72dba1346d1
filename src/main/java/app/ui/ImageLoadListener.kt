package app.ui

import android.os.Handler
import android.os.Looper
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(val fragment: WalkthroughPageFragment) : RequestListener<Any> {
 override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Any>?, isFirstResource: Boolean): Boolean {
  val s = g3.s_2(wa.k_2.e(fragment.Y0(), 10))
  // Posting to the main looper makes the deferred action run on the main thread, whatever thread
  // Glide reports failure on.
  Handler(Looper.getMainLooper()).post(DeferredActionTask(fragment, s))
  // Returning false lets Glide carry on with its normal failure handling for the target.
  return false
 }

 override fun onResourceReady(resource: Any?, model: Any?, target: Target<Any>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
  val image = resource as w2.i_2
  return false
 }
}
