/*
 * Transposes chord sheets by shifting every chord on chord-only lines by a number of semitones,
 * leaving lyric lines untouched. The public methods turn tones into pitch classes 0 to 11 and
 * compute the shift. They then pass each line to transposeLine, which decides whether the line
 * holds chords and rewrites each root and slash bass through the sharp or flat name table. A first
 * pass at shift zero only gathers the accidentals written in the chords, so the output can follow
 * their spelling.
 */
package br.com.lorvaren.music

/** Transpõe cifras de um tom para outro. */
object ChordTransposer {
    private val sharpNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val flatNames = arrayOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
    /**
     * Keys are uppercased, so a flat is stored as "DB" and lookups must uppercase both letter and
     * accidental; enharmonics such as B# and Cb share the classes of C and B.
     */
    private val noteToPc = mapOf(
        "C" to 0, "B#" to 0, "C#" to 1, "DB" to 1, "D" to 2, "D#" to 3, "EB" to 3, "E" to 4, "FB" to 4,
        "E#" to 5, "F" to 5, "F#" to 6, "GB" to 6, "G" to 7, "G#" to 8, "AB" to 8,
        "A" to 9, "A#" to 10, "BB" to 10, "B" to 11, "CB" to 11
    )

    /**
     * semitoneShift is reduced to 0..11 on success, and targetTone is normalized, so "c#m" comes
     * back as "C#m".
     */
    data class Result(val content: String, val targetTone: String, val semitoneShift: Int)

    fun transpose(content: String, sourceTone: String, targetTone: String): Result {
        // If either tone has no readable root, the content returns unchanged with shift 0.
        val shift = semitoneDistance(sourceTone, targetTone) ?: return Result(content, normalizeTone(targetTone), 0)
        return transposeBySemitones(content, shift, targetTone)
    }

    fun transposeBySemitones(content: String, semitones: Int, targetTone: String): Result {
        // Negative shifts wrap, e.g. -2 becomes 10.
        var shift = mod12(semitones)
        // Flats are chosen when the target tone contains 'b'. A '#' target forces sharps.
        // Otherwise the chords decide: the 'b' and '#' of their roots and basses, read on the lines
        // that are transposed as chords, are counted, so the lyrics have no say.
        val accidentals = StringBuilder().also { found -> content.lines().forEach { transposeLine(it, 0, false, found) } }
        val preferFlats = targetTone.contains('b') || (!targetTone.contains('#') && accidentals.count { it == 'b' } > accidentals.count { it == '#' })
        val transposed = content.lines().joinToString("\n") { line -> transposeLine(line, shift, preferFlats) }
        return Result(transposed, normalizeTone(targetTone), shift)
    }

    fun semitoneDistance(sourceTone: String, targetTone: String): Int? {
        val source = rootOf(sourceTone) ?: return null
        val target = rootOf(targetTone) ?: return null
        // Always measured upward, e.g. from A (9) to G (7) gives 10, not -2.
        return mod12(target - source)
    }

    fun shiftTone(tone: String, semitones: Int): String? {
        val root = rootOf(tone) ?: return null
        // Only a lowercase m right after the root counts, so "Am7" is minor.
        val minor = normalizeTone(tone).endsWith("m")
        // The spelling follows the input tone, e.g. "Bbm" shifted by 2 reaches pitch class 0 and
        // is named "Cm".
        val flat = tone.contains('b')
        return noteName(mod12(root + semitones), flat) + if (minor) "m" else ""
    }

    fun rootOf(tone: String): Int? {
        // The letter may be either case but the accidental must be '#' or lowercase 'b'; text
        // after the root is ignored.
        val match = Regex("^([A-Ga-g])([#b]?)").find(tone.trim()) ?: return null
        return noteToPc[(match.groupValues[1].uppercase() + match.groupValues[2].uppercase())]
    }

    private fun transposeLine(line: String, shift: Int, flats: Boolean, found: StringBuilder? = null): String {
        val trimmed = line.trim()
        if (trimmed.isBlank()) return line
        // A bracketed label is kept verbatim up to the first ']' and only the text after it may
        // change; a line ending at that ']' returns unchanged.
        if (trimmed.startsWith("[") && trimmed.contains("]")) {
            val end = line.indexOf(']')
            if (end >= 0 && end + 1 < line.length) {
                val prefix = line.substring(0, end + 1)
                val chordPart = line.substring(end + 1)
                return if (looksLikeChordSequence(chordPart)) prefix + transposeChordSequence(chordPart, shift, flats, found) else line
            }
            return line
        }
        return if (looksLikeChordSequence(line)) transposeChordSequence(line, shift, flats, found) else line
    }

    private fun looksLikeChordSequence(text: String): Boolean {
        // Bar tokens are dropped first, so "| Am | G |" is judged on Am and G alone.
        val tokens = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() && it !in setOf("|", "||", ":||", "||:") }
        if (tokens.isEmpty()) return false
        var explicitChords = 0
        tokens.forEach { raw ->
            val token = raw.trim(',', ';', ':', '(', ')')
            // Placeholders are allowed but not counted, so a line of only "%" is not chords.
            if (token.isBlank() || token in setOf("-", "%", "x", "X")) return@forEach
            // One non-chord word rejects the whole line, which keeps lyrics like "A casa"
            // untouched.
            if (!isChordToken(token)) return false
            explicitChords++
        }
        return explicitChords > 0
    }

    private fun transposeChordSequence(text: String, shift: Int, flats: Boolean, found: StringBuilder? = null): String {
        // The lookbehind stops a letter inside a word from being read as a root; matches the token
        // parser rejects stay as written.
        return Regex("""(?<![A-Za-z0-9])([A-G])([#b]?)([^\s|,;:]*)""").replace(text) { match ->
            transposeChordToken(match.value, shift, flats, found) ?: match.value
        }
    }

    private fun isChordToken(token: String): Boolean = transposeChordToken(token, 0, false) != null

    private fun transposeChordToken(token: String, shift: Int, flats: Boolean, found: StringBuilder? = null): String? {
        // A slash must be followed by a bare note, so "C/E" with shift 2 in sharps gives "D/F#",
        // while "C/9" is rejected.
        val match = Regex("""^([A-G])([#b]?)([^/\s]*)(?:/([A-G])([#b]?))?$""").matchEntire(token) ?: return null
        val root = pc(match.groupValues[1], match.groupValues[2]) ?: return null
        val suffix = match.groupValues[3]
        val bass = if (match.groupValues[4].isNotBlank()) {
            val bassPc = pc(match.groupValues[4], match.groupValues[5]) ?: return null
            "/" + noteName(mod12(bassPc + shift), flats)
        } else ""
        // Reached only after root and bass both parse, so rejected tokens add nothing to the
        // count.
        found?.append(match.groupValues[2])?.append(match.groupValues[5])
        return noteName(mod12(root + shift), flats) + suffix + bass
    }

    private fun pc(letter: String, accidental: String): Int? = noteToPc[(letter.uppercase() + accidental.uppercase())]
    private fun noteName(pc: Int, flats: Boolean): String = if (flats) flatNames[mod12(pc)] else sharpNames[mod12(pc)]
    private fun normalizeTone(tone: String): String {
        val match = Regex("^([A-Ga-g])([#b]?)(m?)").find(tone.trim()) ?: return tone
        return match.groupValues[1].uppercase() + match.groupValues[2] + match.groupValues[3].lowercase()
    }
    /**
     * Kotlin's % keeps the sign, so adding 12 and reducing again maps -1 to 11.
     */
    private fun mod12(value: Int): Int = ((value % 12) + 12) % 12
}
