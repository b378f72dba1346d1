package net.cyteria.quran.view.fragment

enum class ViewType(val value: Int) {
    Mushaf(1), Translation(2), MushafPreview(3);

    companion object {
        /**
         * Linear search over the values, returning null when nothing matches, e.g. fromValue(4)
         * returns null.
         */
        fun fromValue(value: Int): ViewType? {
            for (type in values()) {
                if (type.value == value) return type
            }
            return null
        }
    }
}
