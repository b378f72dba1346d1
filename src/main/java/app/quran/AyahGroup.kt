/*
 * Base for ayah collections: passes the id to Ayah2 and keeps an ordered ayah list.
 */
package app.quran

open class AyahGroup(
        id: Int,
        val ayahs: List<Ayah>
) : Ayah2(id)
