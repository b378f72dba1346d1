/*
 * Represents a three-part version packed into one Int code, which drives ordering, equality and
 * hashing.
 */
package util.core

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    init {
        // Each part must fit in 0..255 so it fills its own 8 bits of code.
        require(
            !(major < 0 || major > 0xFF || minor < 0 ||
                    minor > 0xFF || patch < 0 || patch > 0xFF)
        ) {
            "Version components are out of range: $major.$minor.$patch"
        }
    }

    /**
     * For example, 1.6.10 gives 65536 + 1536 + 10 = 67082.
     */
    val code = (major shl 16) + (minor shl 8) + patch

    override fun compareTo(other: Version): Int
    {
        // Codes are at most 0xFFFFFF, so the subtraction cannot overflow.
        return code - other.code
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is Version)
        {
            return false
        }
        return code == other.code
    }

    override fun hashCode(): Int = code

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        val CURRENT = Version(1, 6, 10)
    }
}
