package net.cyteria.quran.store

import java.security.MessageDigest

/**
 * QuranDatabaseHolder derives the Secondary.sad password through HashSalts.salted.
 */
object HashSalts {

    /**
     * The hex SHA-256 digest of material.
     */
    fun salted(material: String): String =
        MessageDigest.getInstance("SHA-256").digest(material.toByteArray()).joinToString("") { "%02x".format(it) }
}
