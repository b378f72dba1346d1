package app.ui

import androidx.fragment.app.Fragment

// TEMPORARY stand-in (info branch): DownloadManagerListFragment (wait-listed), the class
// AppBarActivity names; it shows nothing. Delete when the real class lands.
class DownloadManagerListFragment : Fragment() {
    open class DownloadListCompanion
    companion object : DownloadListCompanion()
}
