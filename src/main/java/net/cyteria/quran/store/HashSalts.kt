package net.cyteria.quran.store

/**
 * QuranDatabaseHolder derives the Secondary.sad password through HashSalts.salted.
 */
object HashSalts {

}
