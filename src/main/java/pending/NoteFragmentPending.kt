package app.ui

// TEMPORARY stand-in (dlscreens branch): NoteFragment (wait-listed on main; the actions branch
// brings it in), the class DialogClickListener's clear-note branch names; it shows nothing. Delete
// when the real class lands.
class NoteFragment : BaseDialogFragment()
