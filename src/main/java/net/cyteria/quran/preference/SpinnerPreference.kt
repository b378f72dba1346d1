package net.cyteria.quran.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import net.cyteria.quran.other.CustomSpinner
import net.cyteria.quran_persian.R

/**
 * A settings row with a drop-down of options (the audio options' repeats, rates and pause). The
 * row shows the items given to updateItems and reports the one the user picks to
 * itemPickedListener; tapping the row opens the drop-down.
 */
class SpinnerPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    interface OnItemPickedListener {
        fun onOptionPicked(view: AdapterView<*>?, currentView: View?, position: Int, preference: SpinnerPreference)
    }

    var itemPickedListener: OnItemPickedListener? = null
    private var items: List<String> = emptyList()
    private var selectedPosition = 0
    private var spinner: CustomSpinner? = null

    init {
        layoutResource = R.layout.preference_spinner
    }

    fun updateItems(items: List<String>) {
        this.items = items
        notifyChanged()
    }

    /** Shows the item at position as chosen, without reporting it as picked. */
    fun selectItemAt(position: Int) {
        selectedPosition = position
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val spinner = holder.findViewById(R.id.spinner) as CustomSpinner
        this.spinner = spinner
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        if (selectedPosition in items.indices) spinner.setSelection(selectedPosition, false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == selectedPosition) return
                selectedPosition = position
                itemPickedListener?.onOptionPicked(parent, view, position, this@SpinnerPreference)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onClick() {
        spinner?.performClick()
    }
}
