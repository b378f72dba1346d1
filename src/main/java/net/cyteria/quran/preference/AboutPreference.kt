package net.cyteria.quran.preference

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.audio.AboutIconClickListener
import app.audio.AppConfig
import net.cyteria.quran_persian.R

class AboutPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.preferenceStyle,
    defStyleRes: Int = defStyleAttr
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The casts below assume the bound layout has these ids; a missing view gives null, and
        // the cast then throws.
        super.onBindViewHolder(holder)

        // Set version text
        (holder.findViewById(R.id.appVersionTextView) as TextView).let {
            it.text = "Version 16.0"
            it.typeface = Typeface.DEFAULT
        }

        // Set copyright
        (holder.findViewById(R.id.copyRightTextView) as TextView).let {
            it.text = AppConfig.copyright
            it.typeface = Typeface.DEFAULT
        }

        // Make the app icon clickable
        (holder.findViewById(R.id.iconImageView) as ImageView).apply {
            isClickable = true
            setOnClickListener(
                AboutIconClickListener(this@AboutPreference)
            )
        }
    }

}
