/*
 * Holds an annotation's ayah id, original text, optional translation and reference as read-only
 * fields.
 */
package app.quran

class Annotation(
        ayahId: Int, // 0
        original: String, // 1
        translation: String?, // 2
        index: Int, // 3
        reference: String // 4
) {
    val id = ayahId
    val originalText = original
    val text = translation
    val reference = reference
}
