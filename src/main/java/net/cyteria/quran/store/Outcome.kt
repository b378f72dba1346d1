/*
 * Declares a sealed result type with two covariant type parameters and no members of its own.
 */
package net.cyteria.quran.store

sealed class Outcome <out Success, out Failure>
