package security

import app.recitation.Recitation
import net.cyteria.quran.store.QuranBase

/**
 * The material a recitation's timing-file password is derived from: its id and key.
 */
fun timingKeyMaterial(recitation: Recitation): String = "${recitation.id}:${recitation.key}"

/**
 * The password of a recitation's timing zip and database: the digest of its key material, tagged
 * with the recitation id.
 */
fun QuranBase.Companion.passwordFor(recitation: Recitation, digest: String): String =
    "%09d".format(java.util.Locale.ROOT, recitation.id) + digest
