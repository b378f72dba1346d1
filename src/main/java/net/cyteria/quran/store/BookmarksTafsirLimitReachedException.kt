/*
 * A RuntimeException with no message or cause; the type itself is the signal.
 */
package net.cyteria.quran.store

class BookmarksTafsirLimitReachedException : RuntimeException()
