/*
 * Turns a chord symbol such as "Dm7/F" into the pitch classes and note names to show on a
 * keyboard. resolve strips outer punctuation and uses a regex to split the symbol into root,
 * suffix and optional bass. It then looks the notes up in the pitch-class table and asks
 * intervalsFor for the suffix's intervals above the root. Names are spelled with flats when the
 * root or bass carries a 'b', otherwise with sharps.
 */
package br.com.lorvaren.music

import java.util.Locale

object KeyboardChords {
    /**
     * Keys are upper-case, so "DB" means Db, and every lookup upper-cases the note first;
     * enharmonic spellings share one pitch class from 0 (C) to 11 (B).
     */
    private val noteToPc = mapOf(
        "C" to 0, "B#" to 0,
        "C#" to 1, "DB" to 1,
        "D" to 2,
        "D#" to 3, "EB" to 3,
        "E" to 4, "FB" to 4,
        "E#" to 5, "F" to 5,
        "F#" to 6, "GB" to 6,
        "G" to 7,
        "G#" to 8, "AB" to 8,
        "A" to 9,
        "A#" to 10, "BB" to 10,
        "B" to 11, "CB" to 11
    )

    private val pcToSharpName = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val pcToFlatName = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")

    data class KeyboardChord(
        val requestedChord: String,
        val root: String,
        val pitchClasses: Set<Int>,
        val noteNames: List<String>,
        val bassNote: String? = null,
        val simplified: Boolean = false
    )

    fun resolve(chord: String): KeyboardChord? {
        val raw = chord.trim().trim(',', ';', ':', '(', ')')
        // For "Dm7/F" the groups are "D", "", "m7", "F", "". The suffix cannot hold '/' or
        // whitespace, so a second slash or an inner space fails the match and returns null.
        val match = Regex("^([A-Ga-g])([#b]?)([^/\\s]*)(?:/([A-Ga-g])([#b]?))?$").matchEntire(raw) ?: return null
        val root = match.groupValues[1].uppercase(Locale.ROOT) + match.groupValues[2]
        // root keeps its lower-case 'b' for display and the flat check, and is upper-cased only
        // for the lookup.
        val rootPc = noteToPc[root.uppercase(Locale.ROOT)] ?: return null
        val suffix = match.groupValues[3]
        val bassName = when {
            match.groupValues[4].isNotBlank() -> match.groupValues[4].uppercase(Locale.ROOT) + match.groupValues[5]
            else -> null
        }
        val bass = bassName?.let { noteToPc[it.uppercase(Locale.ROOT)] }
        val (intervals, simplified) = intervalsFor(suffix)
        val pcs = mutableSetOf<Int>().apply {
            // Example: root A (9) plus interval 7 gives 16 % 12 = 4, which is E. The set drops a
            // bass already in the chord, and the names keep insertion order: intervals as listed,
            // then the bass.
            intervals.forEach { add((rootPc + it) % 12) }
            bass?.let { add(it) }
        }
        val useFlats = root.contains('b') || bassName?.contains('b') == true
        val names = pcs.map { if (useFlats) pcToFlatName[it] else pcToSharpName[it] }
        return KeyboardChord(raw, root, pcs, names, bassNote = bassName, simplified = simplified)
    }

    // Returns the chord intervals and whether the suffix was not one of the known chord suffixes.
    private fun intervalsFor(suffixRaw: String): Pair<List<Int>, Boolean> {
        val suffix = suffixRaw.trim()
        val s = suffix.lowercase(Locale.ROOT)
        // Order matters: "m7b5" is tested before "m7", "dim7" before "dim", and "maj7" before the
        // minor case, which also excludes "maj". Any other suffix falls back to a major triad.
        val base = when {
            "m7b5" in s || "ø" in s -> listOf(0, 3, 6, 10)
            s.startsWith("dim7") -> listOf(0, 3, 6, 9)
            s.startsWith("dim") || s.startsWith("°") -> listOf(0, 3, 6)
            s.startsWith("aug") || s.startsWith("+") -> listOf(0, 4, 8)
            // "7M" is matched case-sensitively on the untouched suffix, so "7m" is not read as a
            // major seventh.
            suffix.contains("7M") || "maj7" in s -> listOf(0, 4, 7, 11)
            s.startsWith("m9") -> listOf(0, 3, 7, 10, 2)
            s.startsWith("m7") || s.startsWith("min7") -> listOf(0, 3, 7, 10)
            s.startsWith("m") && !s.startsWith("maj") -> listOf(0, 3, 7)
            s.startsWith("sus2") -> listOf(0, 2, 7)
            s.startsWith("sus4") || s == "sus" -> listOf(0, 5, 7)
            s.startsWith("add9") -> listOf(0, 4, 7, 2)
            s.startsWith("13") -> listOf(0, 4, 7, 10, 2, 9)
            s.startsWith("11") -> listOf(0, 4, 7, 10, 2, 5)
            s.startsWith("9") -> listOf(0, 4, 7, 10, 2)
            s.startsWith("7") -> listOf(0, 4, 7, 10)
            s == "5" -> listOf(0, 7)
            else -> listOf(0, 4, 7)
        }
        // Only a whole-suffix match counts as standard; "7sus4" gets the dominant seventh shape
        // from the "7" prefix but is flagged as simplified.
        val standard = suffix.isBlank() || listOf("m", "min", "m7", "min7", "7", "7M", "maj7", "9", "11", "13", "sus2", "sus4", "sus", "add9", "5", "dim", "dim7", "aug", "+", "m9", "m7b5")
            .any { s == it.lowercase(Locale.ROOT) || suffix == it }
        return base to !standard
    }
}
