/*
 * Builds the white popup menu balloon that shows the fragment_menu layout. It fades in with no
 * overlay animation, is tied to the given lifecycle owner, and its size scales with the
 * constructor ratios.
 */
package app.quran.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayAnimation
import net.cyteria.quran_persian.R

class MenuBalloonFactory(
		val heightRatio: Float,
		val widthRatio: Float = 1f,
		val arrowOrientation: ArrowOrientation = ArrowOrientation.TOP,
		val showArrow: Boolean = true) : Balloon.Factory() {

	override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon {
		val builder = Balloon.Builder(context)
		// Height is 230 per unit of ratio plus a fixed 40, so a ratio of 0.5 gives 155 and 1 gives
		// 270; width is 250 per unit, 250 by default.
		builder.setHeight((heightRatio * 230 + 40).toInt())
		builder.setWidth((widthRatio * 250).toInt())
		builder.setElevation(4)
		builder.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
		builder.setArrowPosition(0.5f)
		builder.setArrowOrientation(arrowOrientation)
		builder.setLayout(R.layout.fragment_menu)
		// With the arrow shown, the RTL factor is -1 and RTL support is on; without it, the factor
		// is 1 and RTL support is off.
		builder.supportRtlLayoutFactor = if (showArrow) -1 else 1
		builder.setRtlSupports(showArrow)
		builder.setPadding(20)
		builder.setArrowSize(12)
		builder.setCornerRadius(12f)
		builder.setAlpha(1f)
		builder.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
		builder.setBalloonAnimation(BalloonAnimation.FADE)
		builder.setBalloonOverlayAnimation(BalloonOverlayAnimation.NONE)
		builder.setLifecycleOwner(lifecycle)
		return builder.build()
	}
}
