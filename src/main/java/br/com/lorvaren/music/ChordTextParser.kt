/*
 * Detects lines that consist only of chord symbols and finds each chord's character offsets in
 * multi-line text. isChordLine drops a leading bracketed section label and bar markers, and skips
 * filler tokens such as "-" or "%". Every other token must then pass isChordToken. findChordRanges
 * scans only those lines and turns match positions into offsets within the whole content.
 */
package br.com.lorvaren.music

object ChordTextParser {
    /**
     * Accepts a root A-G, an optional sharp or flat, a suffix with no slash or space, and an
     * optional slash bass, as in "F#m7/C#".
     */
    private val tokenRegex = Regex("""^([A-G])([#b]?)([^/\s]*)(?:/([A-G])([#b]?))?$""")
    /**
     * The lookbehind stops matches on letters inside words or after digits.
     */
    private val chordFindRegex = Regex("""(?<![A-Za-z0-9])([A-G])([#b]?)([^\s|,;:]*)""")

    fun isChordToken(raw: String): Boolean {
        val value = raw.trim(',', ';', ':', '(', ')')
        if (value.isBlank()) return false
        return tokenRegex.matches(value)
    }

    fun isChordLine(line: String): Boolean {
        val withoutSectionLabel = line.substringAfterSectionLabel().trim()
        val tokens = withoutSectionLabel.split(Regex("\\s+"))
            .filter { it.isNotBlank() && it !in setOf("|", "||", ":||", "||:") }
        if (tokens.isEmpty()) return false
        var chords = 0
        for (token in tokens) {
            val value = token.trim(',', ';', ':', '(', ')')
            if (value.isBlank()) continue
            if (value in setOf("-", "%", "x", "X")) continue
            if (!isChordToken(value)) return false
            chords++
        }
        // A line with only filler tokens, such as "- %", is not a chord line.
        return chords > 0
    }

    fun findChordRanges(content: String): List<ChordRange> {
        val result = mutableListOf<ChordRange>()
        val lines = content.split('\n')
        var lineStart = 0
        lines.forEachIndexed { index, line ->
            if (isChordLine(line)) {
                // Chords inside a leading "[...]" section label are skipped
                val labelEnd = if (line.trimStart().startsWith("[") && line.contains(']')) line.indexOf(']') + 1 else 0
                for (match in chordFindRegex.findAll(line)) {
                    if (match.range.first < labelEnd) continue
                    val raw = match.value.trim(',', ';', ':', '(', ')')
                    if (isChordToken(raw)) {
                        val rawStartInMatch = match.value.indexOf(raw).coerceAtLeast(0)
                        val start = lineStart + match.range.first + rawStartInMatch
                        result += ChordRange(
                            start = start,
                            endExclusive = start + raw.length,
                            chord = raw
                        )
                    }
                }
            }
            // Adds one for each newline that split removed, except after the last line, so offsets
            // index the original content.
            lineStart += line.length + if (index < lines.lastIndex) 1 else 0
        }
        return result
    }

    data class ChordRange(
        val start: Int,
        val endExclusive: Int,
        val chord: String
    )

    private fun String.substringAfterSectionLabel(): String {
        if (!trimStart().startsWith("[")) return this
        val close = indexOf(']')
        /**
         * A label with nothing after it yields an empty string, which isChordLine rejects.
         */
        return if (close >= 0 && close + 1 < length) substring(close + 1) else ""
    }
}
