package security

import app.recitation.Recitation
import net.cyteria.quran.store.QuranBase
import java.util.Locale

/**
 * What a recitation's timing database key is derived from: its file name and timing checksum.
 */
fun timingKeyMaterial(recitation: Recitation): String =
    "%09d.sad".format(Locale.ROOT, recitation.id) + recitation.code

/**
 * The timing database password of a recitation: the digest of its key material.
 */
@Suppress("UNUSED_PARAMETER")
fun QuranBase.Companion.passwordFor(recitation: Recitation, digest: String): String = digest
