package app.ui

import androidx.fragment.app.Fragment

// TEMPORARY stand-ins (info branch): CreditsFragment, AboutReadingFragment, AboutMushafFragment
// and WhatsNewFragment (wait-listed), the classes AppBarActivity names; they show nothing. Delete
// each when the real class lands.
class CreditsFragment : Fragment()

class AboutReadingFragment : Fragment()

class AboutMushafFragment : Fragment()

class WhatsNewFragment : Fragment()
