/*
 * Parses a typed chord symbol and turns it into six-entry guitar fret arrays. resolve splits the
 * text with a regex into root, suffix and optional bass note, reduces the suffix to one of seven
 * qualities through qualityOf, and tries the hand-written table before building a movable E- or
 * A-family shape from the root's pitch class. resolveVariations parses the same way, then gathers
 * distinct shapes from the table, from both movable families and from a position twelve frets
 * higher. Shape carries each result and works out the fret at which a diagram should start.
 */
package br.com.lorvaren.music

object ChordShapes {
    /**
     * Keys are uppercase because lookups uppercase the root first, so "Db" is looked up as "DB"
     * and gives 1.
     */
    private val noteToPc = mapOf(
        "C" to 0, "B#" to 0, "C#" to 1, "DB" to 1, "D" to 2, "D#" to 3,
        "EB" to 3, "E" to 4, "FB" to 4, "E#" to 5, "F" to 5, "F#" to 6,
        "GB" to 6, "G" to 7, "G#" to 8, "AB" to 8, "A" to 9, "A#" to 10,
        "BB" to 10, "B" to 11, "CB" to 11,
    )

    /**
     * Keys use natural roots only, so any sharp or flat root (e.g. "Bb") never hits this table and
     * falls through to a movable shape.
     */
    private val preferred: Map<String, IntArray> = mapOf(
        "C" to intArrayOf(-1, 3, 2, 0, 1, 0), "D" to intArrayOf(-1, -1, 0, 2, 3, 2), "E" to intArrayOf(0, 2, 2, 1, 0, 0), "F" to intArrayOf(1, 3, 3, 2, 1, 1), "G" to intArrayOf(3, 2, 0, 0, 0, 3), "A" to intArrayOf(-1, 0, 2, 2, 2, 0), "B" to intArrayOf(-1, 2, 4, 4, 4, 2),
        "Cm" to intArrayOf(-1, 3, 5, 5, 4, 3), "Dm" to intArrayOf(-1, -1, 0, 2, 3, 1), "Em" to intArrayOf(0, 2, 2, 0, 0, 0), "Fm" to intArrayOf(1, 3, 3, 1, 1, 1), "Gm" to intArrayOf(3, 5, 5, 3, 3, 3), "Am" to intArrayOf(-1, 0, 2, 2, 1, 0), "Bm" to intArrayOf(-1, 2, 4, 4, 3, 2),
        "C7" to intArrayOf(-1, 3, 2, 3, 1, 0), "D7" to intArrayOf(-1, -1, 0, 2, 1, 2), "E7" to intArrayOf(0, 2, 0, 1, 0, 0), "F7" to intArrayOf(1, 3, 1, 2, 1, 1), "G7" to intArrayOf(3, 2, 0, 0, 0, 1), "A7" to intArrayOf(-1, 0, 2, 0, 2, 0), "B7" to intArrayOf(-1, 2, 1, 2, 0, 2),
        "Cm7" to intArrayOf(-1, 3, 5, 3, 4, 3), "Dm7" to intArrayOf(-1, -1, 0, 2, 1, 1), "Em7" to intArrayOf(0, 2, 0, 0, 0, 0), "Fm7" to intArrayOf(1, 3, 1, 1, 1, 1), "Gm7" to intArrayOf(3, 5, 3, 3, 3, 3), "Am7" to intArrayOf(-1, 0, 2, 0, 1, 0), "Bm7" to intArrayOf(-1, 2, 0, 2, 0, 2),
    )

    fun resolve(chord: String): Shape? {
        // Trimming punctuation from both ends lets chords copied from lyrics such as "(Am)," still
        // match. Regex groups: 1 root letter, 2 accidental, 3 suffix up to a slash or space, 4 and
        // 5 bass letter and accidental.
        val input = chord.trim().trim(',', ';', ':', '(', ')')
        val match = Regex("^([A-Ga-g])([#b]?)([^/\\s]*)(?:/([A-Ga-g])([#b]?))?$").matchEntire(input) ?: return null
        val displayRoot = match.groupValues[1].uppercase() + match.groupValues[2]
        val rootPc = noteToPc[displayRoot.uppercase()] ?: return null
        val suffix = match.groupValues[3]
        // The bass is only reported and described; it never changes the chosen frets.
        val bass = match.groupValues[4].takeIf { it.isNotBlank() }?.let { it.uppercase() + match.groupValues[5] }
        val (quality, canonicalQuality, simplified) = qualityOf(suffix)

        val canonical = displayRoot + canonicalQuality
        // The table array is copied so that changing a returned Shape's frets cannot alter the
        // shared table.
        val frets = preferred[canonical]?.copyOf() ?: movableShape(rootPc, quality)
        // Simplification wins over the bass note, so "G9/B" gets the simplified text and still
        // keeps bassNote "B".
        val description = when {
            simplified -> "Shape simplificado para a família harmônica deste acorde."
            bass != null -> "Shape do acorde-base; baixo indicado: $bass."
            else -> "Shape sugerido de violão."
        }
        return Shape(
            requestedChord = input,
            displayChord = canonical,
            frets = frets,
            bassNote = bass,
            simplified = simplified,
            description = description,
        )
    }

    /**
     * Same parsing as resolve, but it returns an empty list instead of null when the text is not a
     * chord.
     */
    fun resolveVariations(chord: String): List<Shape> {
        val input = chord.trim().trim(',', ';', ':', '(', ')')
        val match = Regex("^([A-Ga-g])([#b]?)([^/\\s]*)(?:/([A-Ga-g])([#b]?))?$").matchEntire(input) ?: return emptyList()
        val displayRoot = match.groupValues[1].uppercase() + match.groupValues[2]
        val rootPc = noteToPc[displayRoot.uppercase()] ?: return emptyList()
        val suffix = match.groupValues[3]
        val bass = match.groupValues[4].takeIf { it.isNotBlank() }?.let { it.uppercase() + match.groupValues[5] }
        val (quality, canonicalQuality, simplified) = qualityOf(suffix)
        val canonical = displayRoot + canonicalQuality
        val variations = mutableListOf<Shape>()
        val seen = linkedSetOf<String>()

        // Shapes are deduplicated by their fret values, so an open E-family shape equal to the
        // table entry is skipped. For "E": the table gives 0,2,2,1,0,0 and the E shape at fret 0
        // gives the same, so only the A-family shape and the high-register shape are added after
        // it.
        fun addVariation(label: String, frets: IntArray, description: String) {
            val key = frets.joinToString(",")
            if (!seen.add(key)) return
            variations += Shape(
                requestedChord = input,
                displayChord = canonical,
                frets = frets.copyOf(),
                bassNote = bass,
                simplified = simplified,
                description = description,
                variantLabel = label,
            )
        }

        preferred[canonical]?.let { frets ->
            addVariation("Principal", frets, "Forma principal sugerida para este acorde.")
        }

        // Kotlin's % keeps the sign, so adding 12 and taking % again keeps the result in 0..11.
        // For C (0): (0-4)%12 = -4, +12 = 8, giving eFret 8 and aFret 3.
        val eFret = (((rootPc - 4) % 12) + 12) % 12
        val aFret = (((rootPc - 9) % 12) + 12) % 12
        addVariation(
            label = if (eFret == 0) "Forma E aberta" else "Forma E • casa $eFret",
            frets = movableEShapeAt(eFret, quality),
            description = "Variação baseada na família de shapes de E.",
        )
        addVariation(
            label = if (aFret == 0) "Forma A aberta" else "Forma A • casa $aFret",
            frets = movableAShapeAt(aFret, quality),
            description = "Variação baseada na família de shapes de A.",
        )

        // The lower of the two positions is moved up an octave, and E wins a tie. For C: 8 > 3, so
        // the A shape is used at fret 3 + 12 = 15.
        val useEForSecondVariation = eFret <= aFret
        val secondBaseFret = (if (useEForSecondVariation) eFret else aFret) + 12
        if (secondBaseFret <= 20) {
            addVariation(
                label = "Região aguda • casa $secondBaseFret",
                frets = if (useEForSecondVariation) movableEShapeAt(secondBaseFret, quality) else movableAShapeAt(secondBaseFret, quality),
                description = "Mesma harmonia em uma região mais aguda do braço.",
            )
        }

        return variations.take(4)
    }

    /**
     * Tests run in order, so the first match wins. "7M", "maj7" and "7+" are checked before minor,
     * which makes "m7M" count as MAJ7. Examples: "min" gives MINOR, not simplified; "m7b5" gives
     * MIN7, simplified; "9" gives DOM7, simplified; "sus2" gives SUS4, simplified; "dim" gives
     * MAJOR, simplified.
     */
    private fun qualityOf(suffix: String): Triple<Quality, String, Boolean> = with(suffix.trim()) {
        val s = lowercase()
        when {
            // "7M" is matched on the original case; the lowercase checks would read "7m" as
            // minor-style text.
            contains("7M") || s.contains("maj7") || s.contains("7+") ->
                Triple(Quality.MAJ7, "7M", s !in setOf("maj7") && this != "7M")

            s.startsWith("m7") || s.startsWith("min7") ->
                Triple(Quality.MIN7, "m7", s !in setOf("m7", "min7"))

            // The "maj" exclusion keeps "maj" and "maj9" out of MINOR; they reach the MAJOR branch
            // below as simplified.
            s.startsWith("m") && !s.startsWith("maj") ->
                Triple(Quality.MINOR, "m", s !in setOf("m", "min"))

            s.startsWith("sus") ->
                Triple(Quality.SUS4, "sus4", s != "sus4")

            s == "5" ->
                Triple(Quality.POWER, "5", false)

            startsWith("7") || startsWith("9") || startsWith("11") || startsWith("13") ->
                Triple(Quality.DOM7, "7", s != "7")

            // A blank suffix is plain major and not simplified; "add" and "maj" forms map to major
            // but are flagged as simplified.
            isBlank() || s.startsWith("add") || s.startsWith("maj") ->
                Triple(Quality.MAJOR, "", isNotBlank())

            else -> Triple(Quality.MAJOR, "", true)
        }
    }

    /**
     * Chooses the family whose barre sits lower on the neck. For Bb (10): candidateE 6, candidateA
     * 1, so the A shape at fret 1 is used. For E (4) candidateE is 0, so the open E shape is
     * chosen.
     */
    private fun movableShape(rootPc: Int, quality: Quality): IntArray {
        val candidateE = (((rootPc - 4) % 12) + 12) % 12
        val candidateA = (((rootPc - 9) % 12) + 12) % 12
        return when {
            candidateA != 0 && (candidateE == 0 || candidateE <= candidateA) -> movableEShapeAt(candidateE, quality)
            candidateE != 0 && (candidateA == 0 || candidateA < candidateE) -> movableAShapeAt(candidateA, quality)
            candidateE == 0 -> movableEShapeAt(0, quality)
            else -> movableAShapeAt(0, quality)
        }
    }

    private fun movableEShapeAt(fret: Int, quality: Quality): IntArray {
        // Fret 0 returns fixed open shapes whose intervals are not always the barre formula at
        // fret 0; for example, open SUS4 is 0,2,2,2,0,0.
        if (fret == 0) return when (quality) {
            Quality.MAJOR -> intArrayOf(0, 2, 2, 1, 0, 0)
            Quality.MINOR -> intArrayOf(0, 2, 2, 0, 0, 0)
            Quality.DOM7 -> intArrayOf(0, 2, 0, 1, 0, 0)
            Quality.MAJ7 -> intArrayOf(0, 2, 1, 1, 0, 0)
            Quality.MIN7 -> intArrayOf(0, 2, 0, 0, 0, 0)
            Quality.SUS4 -> intArrayOf(0, 2, 2, 2, 0, 0)
            Quality.POWER -> intArrayOf(0, 2, 2, -1, -1, -1)
        }
        return when (quality) {
            Quality.MAJOR -> intArrayOf(fret, fret + 2, fret + 2, fret + 1, fret, fret)
            Quality.MINOR -> intArrayOf(fret, fret + 2, fret + 2, fret, fret, fret)
            Quality.DOM7 -> intArrayOf(fret, fret + 2, fret, fret + 1, fret, fret)
            Quality.MAJ7 -> intArrayOf(fret, fret + 2, fret + 1, fret + 1, fret, fret)
            Quality.MIN7 -> intArrayOf(fret, fret + 2, fret, fret, fret, fret)
            Quality.SUS4 -> intArrayOf(fret, fret + 2, fret + 2, fret + 2, fret, fret)
            Quality.POWER -> intArrayOf(fret, fret + 2, fret + 2, -1, -1, -1)
        }
    }

    /**
     * Here the first entry is always -1, which keeps the lowest string out of every A-family
     * shape. Open shapes are listed separately, as in the E family.
     */
    private fun movableAShapeAt(fret: Int, quality: Quality): IntArray {
        if (fret == 0) return when (quality) {
            Quality.MAJOR -> intArrayOf(-1, 0, 2, 2, 2, 0)
            Quality.MINOR -> intArrayOf(-1, 0, 2, 2, 1, 0)
            Quality.DOM7 -> intArrayOf(-1, 0, 2, 0, 2, 0)
            Quality.MAJ7 -> intArrayOf(-1, 0, 2, 1, 2, 0)
            Quality.MIN7 -> intArrayOf(-1, 0, 2, 0, 1, 0)
            Quality.SUS4 -> intArrayOf(-1, 0, 2, 2, 3, 0)
            Quality.POWER -> intArrayOf(-1, 0, 2, 2, -1, -1)
        }
        return when (quality) {
            Quality.MAJOR -> intArrayOf(-1, fret, fret + 2, fret + 2, fret + 2, fret)
            Quality.MINOR -> intArrayOf(-1, fret, fret + 2, fret + 2, fret + 1, fret)
            Quality.DOM7 -> intArrayOf(-1, fret, fret + 2, fret, fret + 2, fret)
            Quality.MAJ7 -> intArrayOf(-1, fret, fret + 2, fret + 1, fret + 2, fret)
            Quality.MIN7 -> intArrayOf(-1, fret, fret + 2, fret, fret + 1, fret)
            Quality.SUS4 -> intArrayOf(-1, fret, fret + 2, fret + 2, fret + 3, fret)
            Quality.POWER -> intArrayOf(-1, fret, fret + 2, fret + 2, -1, -1)
        }
    }

    private enum class Quality { MAJOR, MINOR, DOM7, MAJ7, MIN7, SUS4, POWER }

    /**
     * frets holds one value per string; -1 entries never count toward baseFret, which only looks
     * at values above zero.
     */
    data class Shape(
        val requestedChord: String,
        val displayChord: String,
        val frets: IntArray,
        val bassNote: String? = null,
        val simplified: Boolean = false,
        val description: String = "",
        val variantLabel: String = "Principal",
    ) {
        /**
         * Open strings and -1 are ignored. Example: -1,3,5,5,4,3 has min 3 and max 5, so min > 2
         * gives 3. Open C (-1,3,2,0,1,0) has min 1 and max 3, giving 1. When no fret is above
         * zero, the result is 1.
         */
        val baseFret: Int
            get() {
                val minPositive = frets.filter { it > 0 }.minOrNull() ?: return 1
                val maxPositive = frets.filter { it > 0 }.maxOrNull() ?: minPositive
                return if (maxPositive > 5 || minPositive > 2) minPositive else 1
            }
    }
}
