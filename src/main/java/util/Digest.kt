package util

import net.cyteria.quran.store.HashSalts

/**
 * The digest that key material is turned into, as HashSalts salts it.
 */
fun HashSalts.digest(material: String): String = salted(material)
