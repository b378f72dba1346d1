/*
 * Holds one glyph's bounding box and owning ayah id, in the column order of the Ayah glyph query.
 */
package app.quran

class Glyph(
        id: Int, // 0
        val minX: Double, // 1
        val minY: Double, // 2
        val maxX: Double, // 3
        val maxY: Double, // 4
        index: Int, // 5
        val ayahId: Int, // 6
        lineNumber: Int // 7
)
