package util

import net.cyteria.quran.store.HashSalts

/**
 * The hex SHA-256 digest of material, as HashSalts salts the Secondary.sad password.
 */
fun HashSalts.digest(material: String): String = salted(material)
