/*
 * Shows the policy layout. Once the activity is created, it wires the layout's button to an
 * AboutIconClickListener built for this fragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.audio.AboutIconClickListener
import com.google.android.material.button.MaterialButton
import net.cyteria.quran_persian.R

class PolicyFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_policy, group, false)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // onActivityCreated runs after onCreateView has returned a view, so requireView finds the
        // inflated layout here.
        val view = requireView()
        val button = view.findViewById<MaterialButton>(R.id.button)
        button.setOnClickListener(AboutIconClickListener(this))
    }

    companion object {
        const val defaultIndex = 0
    }
}
