/*
 * Checks the music helpers on fixed inputs. ChordTextParser finds chords on chord lines,
 * ChordTransposer moves them, and ChordShapes gives guitar fret patterns and their variations.
 * CapoAdvisor lists capo positions, and KeyDecisionEngine compares a cifra's tone with key
 * estimates. The expected values follow from semitone counts with pitch classes C = 0 through B =
 * 11.
 */
package br.com.lorvaren.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChordToolsTest {
    @Test
    fun chordsAreMarkedOnChordLinesOnly() {
        // Three lines: a chord line with a section tag and a chord in parentheses, a lyric line,
        // and a chord line with the separators |, x and %.
        val content = "[Intro] G  D/F#  (Em)\nQuando olhei a terra ardendo\nC7M | Am7 x %"
        val ranges = ChordTextParser.findChordRanges(content)
        assertEquals(listOf("G", "D/F#", "Em", "C7M", "Am7"), ranges.map { it.chord })
        // Ranges cover only the chord, so (Em) maps to its inner two characters.
        assertEquals(listOf("G", "D/F#", "Em", "C7M", "Am7"), ranges.map { content.substring(it.start, it.endExclusive) })
        assertFalse(ChordTextParser.isChordLine("Eu vou cantar"))
        // A section tag alone is not a chord line.
        assertFalse(ChordTextParser.isChordLine("[Refrão]"))
        assertTrue(ChordTextParser.isChordLine("  A9  E/G#  "))
    }

    @Test
    fun transposedChordsAreSpeltByTheirOwnAccidentalsNotTheLyrics() {
        val song = "[Intro] A  E  F#m  D\nO barco sabe bem que também bebo\nA  C#m  D  E"
        // A→E is 7 semitones up: A→E, E→B, F#m→C#m, D→A, C#m→G#m. The lyric line is untouched.
        assertEquals("[Intro] E  B  C#m  A\nO barco sabe bem que também bebo\nE  G#m  A  B", ChordTransposer.transpose(song, "A", "E").content)
        // Eb→F is 2 up, so Ab (8) becomes 10, spelt Bb like the source's flats rather than A#. The
        // # words of the lyric line neither change nor turn the spelling to sharps.
        assertEquals("F  Dm  Bb  C\n#fé #paz #amor", ChordTransposer.transpose("Eb  Cm  Ab  Bb\n#fé #paz #amor", "Eb", "F").content)
    }

    @Test
    fun guitarShapesAndVariations() {
        fun ChordShapes.Shape.summary() = listOf(displayChord, frets.toList(), bassNote, variantLabel)
        // Frets run from the low E string to the high one, and -1 is a muted string, so C reads
        // x32010.
        assertEquals(listOf("C", listOf(-1, 3, 2, 0, 1, 0), null, "Principal"), ChordShapes.resolve("C")!!.summary())
        // Parentheses are stripped before resolving.
        assertEquals(listOf("Am", listOf(-1, 0, 2, 2, 1, 0), null, "Principal"), ChordShapes.resolve("(Am)")!!.summary())
        assertEquals(listOf("F#m7", listOf(2, 4, 2, 2, 2, 2), null, "Principal"), ChordShapes.resolve("F#m7")!!.summary())
        val bb = ChordShapes.resolve("Bb/D")!!
        // A slash chord takes the base chord's shape and keeps its bass as bassNote.
        assertEquals(listOf("Bb", listOf(-1, 1, 3, 3, 3, 1), "D", "Principal"), bb.summary())
        assertEquals("Shape do acorde-base; baixo indicado: D.", bb.description)
        // H is not a note name here, so there is no shape.
        assertEquals(null, ChordShapes.resolve("H7"))

        fun variations(chord: String) = ChordShapes.resolveVariations(chord).map { it.variantLabel to it.frets.toList() }
        // C's E form sits at the 8th fret and its A form at the 3rd. The high region repeats the A
        // form an octave up: 3 + 12 = 15.
        assertEquals(
            listOf(
                "Principal" to listOf(-1, 3, 2, 0, 1, 0),
                "Forma E • casa 8" to listOf(8, 10, 10, 9, 8, 8),
                "Forma A • casa 3" to listOf(-1, 3, 5, 5, 5, 3),
                "Região aguda • casa 15" to listOf(-1, 15, 17, 17, 17, 15),
            ),
            variations("C"),
        )
        // The open A form of Am is the preferred shape itself, so it is not repeated.
        assertEquals(listOf("Principal", "Forma E • casa 5", "Região aguda • casa 12"), ChordShapes.resolveVariations("Am").map { it.variantLabel })
        // F#m7's preferred shape is already the E form at the 2nd fret, so the list starts with it
        // under that label. The high region is that form an octave up: 2 + 12 = 14.
        assertEquals(
            listOf(
                "Forma E • casa 2" to listOf(2, 4, 2, 2, 2, 2),
                "Forma A • casa 9" to listOf(-1, 9, 11, 9, 10, 9),
                "Região aguda • casa 14" to listOf(14, 16, 14, 14, 14, 14),
            ),
            variations("F#m7"),
        )
        // Bb sits at fret 6 on the E string and fret 1 on the A string, and the high region is the
        // A form an octave up: 1 + 12 = 13.
        assertEquals(listOf("Forma E • casa 6", "Forma A • casa 1", "Região aguda • casa 13"), ChordShapes.resolveVariations("Bb/D").map { it.variantLabel })
    }

    @Test
    fun capoSuggestionsPreferEasyShapes() {
        // Each suggestion pairs a capo fret with the shape tone played over it; shape tone plus
        // fret, in semitones, gives the sounding tone.
        fun capos(tone: String) = CapoAdvisor.suggestions(tone).map { it.capo to it.shapeTone }
        // For A (9), the shapes G (7) + 2, E (4) + 5 and D (2) + 7 all give 9, and the open key
        // comes first.
        assertEquals(listOf(0 to "A", 2 to "G", 5 to "E", 7 to "D"), capos("A"))
        // The tone is accepted in lower case. D#m (3) + 1 = 4 also gives Em, but it comes last.
        assertEquals(listOf(0 to "Em", 2 to "Dm", 7 to "Am", 1 to "D#m"), capos("em"))
        // Bb (10) is reached with A shapes on the 1st fret: 9 + 1.
        assertEquals(1 to "A", capos("Bb").first())
        assertEquals("Em", CapoAdvisor.suggestions("Em").first().soundingTone)
        // An unknown note name gives no suggestions rather than an error.
        assertEquals(emptyList<CapoSuggestion>(), CapoAdvisor.suggestions("Hm"))
    }

    @Test
    fun keyDecisionFindsTheShiftOfASungProgression() {
        // The cifra is written in G; the recording plays the same progression in A.
        val content = "G  D  Em  C\nQuando olhei a terra ardendo\nG  D  C  G"
        // Builds a 12-bin chroma by adding 1.0 for each pitch class of each chord. chroma(a, e,
        // fSharpMinor, d) puts 3.0 in bin 9, from A, F#m and D.
        fun chroma(vararg chords: IntArray) = DoubleArray(12).also { c -> chords.forEach { it.forEach { pc -> c[pc] += 1.0 } } }
        // Triads are given as pitch classes: A major is A, C#, E = 9, 1, 4.
        val a = intArrayOf(9, 1, 4)
        val e = intArrayOf(4, 8, 11)
        val fSharpMinor = intArrayOf(6, 9, 1)
        val d = intArrayOf(2, 6, 9)
        // Each estimate names A major, tonic 9 and not minor, over the given chroma; the other
        // numbers are the same for every window.
        fun estimate(chroma: DoubleArray) = KeyEstimator.Estimate(9, false, 0.8, 0.9, 0.7, chroma)
        val windows = listOf(chroma(a, e, fSharpMinor, d), chroma(a, e, d, a), chroma(fSharpMinor, d, a, e))
        // The recording plays the cifra's progression in A, with no capo.
        val decision = KeyDecisionEngine.decide(content, "G", 0, estimate(chroma(a, e, fSharpMinor, d, a, e, d, a)), windows.map(::estimate))!!
        // G (7) to A (9) is 2 semitones up.
        assertEquals(2, decision.semitoneShift)
        assertEquals(3, decision.supportingWindows)
        assertTrue(decision.globalAgreement)
        assertEquals(null, KeyDecisionEngine.decide(content, "", 0, estimate(windows[0]), emptyList()))
    }
}
