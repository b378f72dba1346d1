package app.quran

/**
 * A mushaf page with its ayahs. The group id is shifted by 1000.
 */
class Page(
    val id: Int,
    val index: Int,
    val juzId: Int,
    ayahs: List<Ayah>
) : AyahGroup(id + 1000, ayahs) {

    val number get() = index

    override fun equals(other: Any?) = (other as? Page)?.id == id

    override fun hashCode() = id

    override fun toString() = "Page(index:$index)"
}
