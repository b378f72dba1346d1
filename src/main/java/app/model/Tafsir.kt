package app.model

/**
 * A tafsir source; id picks its database file (Tafsir_00N.db).
 */
class Tafsir(val id: Int) {

    override fun equals(other: Any?) = (other as? Tafsir)?.id == id

    override fun hashCode() = id

    override fun toString() = "Tafsir(id:$id)"
}
