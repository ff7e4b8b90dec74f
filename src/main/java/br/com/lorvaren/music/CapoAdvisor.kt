/*
 * Ranks capo positions that let a target key be played with easier chord shapes. The target is
 * normalized to a sharp-spelled root plus an optional "m". Each capo from 0 to maxCapo then maps
 * to the shape that sounds in the target key when fretted that many semitones higher. Each option
 * is scored, and the four best are returned.
 */
package br.com.lorvaren.music

object CapoAdvisor {
    private val roots = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val easyMajor = setOf("C", "D", "E", "G", "A")
    private val easyMinor = setOf("Dm", "Em", "Am")

    fun suggestions(targetTone: String, maxCapo: Int = 7): List<CapoSuggestion> {
        // A tone that does not parse gives an empty list, not an error.
        val normalized = normalize(targetTone) ?: return emptyList()
        val minor = normalized.endsWith("m")
        val targetRoot = normalized.removeSuffix("m")
        val targetIndex = roots.indexOf(targetRoot).takeIf { it >= 0 } ?: return emptyList()

        return (0..maxCapo)
            .map { capo ->
                val shapeRoot = roots[floorMod(targetIndex - capo, roots.size)]
                val shape = "$shapeRoot${if (minor) "m" else ""}"
                // Easy shapes score higher, each capo fret costs a little, and no capo gets a small bonus
                val easeBonus = if (if (minor) shape in easyMinor else shape in easyMajor) 100 else 45
                val capoPenalty = capo * 3
                val capoBonus = if (capo == 0) 4 else 0
                CapoSuggestion(capo, shape, normalized, easeBonus + capoBonus - capoPenalty)
            }
            .sortedByDescending { it.score }
            .take(4)
    }

    private fun normalize(value: String): String? {
        val clean = value.trim()
            .replace("Db", "C#")
            .replace("Eb", "D#")
            .replace("Gb", "F#")
            .replace("Ab", "G#")
            .replace("Bb", "A#")
        val match = Regex("([A-G]#?)(m?)", RegexOption.IGNORE_CASE)
            .matchEntire(clean) ?: return null
        val root = match.groupValues[1].replaceFirstChar { it.uppercase() }
        val suffix = match.groupValues[2].lowercase()
        return root + suffix
    }

    /**
     * Keeps the result within 0..modulus-1 even for negative dividends, such as 0 - 3 giving 9.
     */
    private fun floorMod(dividend: Int, modulus: Int): Int = ((dividend % modulus) + modulus) % modulus
}
