package app.audio

class EmptyMapHolder {
    companion object {
        /**
         * NONE is always null and holds no instance.
         */
        val NONE: EmptyMapHolder? = null

        init {
            // The map is created but never stored.
            LinkedHashMap<Any, Any>()
        }
    }
}
