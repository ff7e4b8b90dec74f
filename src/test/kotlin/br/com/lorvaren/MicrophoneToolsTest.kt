/*
 * Drives the app's microphone screens end to end under Robolectric. Each test hands FakeMicrophone
 * a signal, which is a function from sample index and sample rate to a sample value, then launches
 * MainActivity through AppTestBase and waits on the texts the screen shows. A test can call
 * FakeMicrophone.play again while a screen is open, and the open screen follows the new signal, as
 * the tuner's second reading shows. The helpers find nodes by their visible text, so the
 * assertions depend on the exact Portuguese labels.
 */
package br.com.lorvaren

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.stubs.FakeMicrophone
import java.util.Random
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The microphone jobs through MainActivity, each fed a generated signal by FakeMicrophone. */
@RunWith(AndroidJUnit4::class)
class MicrophoneToolsTest : AppTestBase() {
    /**
     * Collects every Text value in the unmerged semantics tree into one flat list, so a test can
     * read a value by its position next to a label. The unmerged tree keeps texts inside merged
     * nodes, such as buttons, as separate entries.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Opens the menu through its content description, then taps the named entry, which must be
     * visible on screen.
     */
    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Abrir menu").performClick()
        text(entry).performClick()
    }

    @Test
    fun detectTheSungToneAndApplyASuggestion() {
        // Every sample is silence, so the first listening has no voice to judge.
        FakeMicrophone.play { _, _ -> 0.0 }
        launch()
        openSong("mare", "Canção da Maré", "A maré subiu devagar")
        text("Ouvir").performClick()
        text("Baixa • 60%+").performClick()
        // Silence gives no suggestion, only its message; the cifra stays in G.
        text("Ouvir a voz").performClick()
        waitFor("Não ouvi voz cantada suficiente", substring = true, timeoutMs = 60_000)
        // In the open panel as well as in the reader under it.
        rule.onAllNodes(hasText("Não ouvi voz cantada suficiente", substring = true)).assertCountEquals(2)
        text("Tom: G").assertExists()
        // A melody in D major, up and down the scale, is auto-applied: the cifra now reads in D.
        val scale = doubleArrayOf(293.66, 329.63, 369.99, 392.00, 440.00, 493.88, 554.37, 587.33)
        // The melody runs up, down and up again, 8 × 3 = 24 notes, so D is sung at both ends of
        // each pass.
        FakeMicrophone.play(signal = FakeMicrophone.melody(0.3, *scale, *scale.reversedArray(), *scale))
        text("Ouvir a voz").performClick()
        // G to D is 7 semitones up, so every intro chord moves: G→D, D→A, Em→Bm, C→G.
        waitFor("Tom: D", timeoutMs = 60_000)
        text("[Intro] D  A  Bm  G", substring = true).assertExists()
        // Applying another suggestion transposes the cifra to it.
        rule.onNode(hasText("A • ", substring = true)).performClick()
        waitFor("Tom: A")
        text("[Intro] A  E", substring = true).assertExists()
    }

    @Test
    fun tunerAsksForTheMicrophoneThenReadsTheStringInTuneThenSharp() {
        // 110 Hz is A2, the open fifth string, which the tuner names LÁ.
        FakeMicrophone.play(signal = FakeMicrophone.tones(110.0, amplitude = 0.3))
        // The permission is denied before launch, so opening the tuner shows it paused and makes a
        // permission request instead of listening.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        menu("Afinador")
        text("Microfone pausado").assertExists()
        // Granted in the permission request the tuner made: it starts then.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Afinado")
        text("LÁ").assertExists()
        // 20 cents sharp: the same string, and the reading asks to loosen it.
        FakeMicrophone.play(signal = FakeMicrophone.tones(110.0 * 2.0.pow(20.0 / 1200.0), amplitude = 0.3))
        waitFor("Afrouxe a corda")
        text("A nota está alta. Reduza a tensão devagar.").assertExists()
        text("LÁ").assertExists()
    }

    @Test
    fun voiceCoachShowsTheSungNoteAndSavesTheSessionOnLeaving() {
        // 196 Hz is G3 and 220 Hz is A3. The signal switches to A3 once index reaches rate, that
        // is, after one second of samples.
        val g3 = FakeMicrophone.tones(196.0, amplitude = 0.3)
        val a3 = FakeMicrophone.tones(220.0, amplitude = 0.3)
        FakeMicrophone.play { index, rate -> if (index < rate) g3(index, rate) else a3(index, rate) }
        launch()
        menu("Voz")
        // First the current note A3 shows, then the range sung so far, G3 to A3, once both notes
        // have been heard.
        waitFor("A3")
        waitFor("G3 a A3")
        text("Voltar").performClick()
        // Back on the screen: the saved session counts, and listening starts again on a free microphone.
        menu("Voz")
        waitFor("A3")
        // The count is the text right after the SESSÕES label; leaving once saved one session.
        assertEquals("1", texts().let { it[it.indexOf("SESSÕES") + 1] })
    }

    @Test
    fun chordRecognizerFollowsTheChordsAndIgnoresSilence() {
        // The chords are C-E-G, A-C-E and Bb-D-F-Ab in Hz. Am shares C and E with C major and
        // differs only in having A where C major has G.
        val cMajor = FakeMicrophone.tones(261.63, 329.63, 392.00)
        val aMinor = FakeMicrophone.tones(220.00, 261.63, 329.63)
        val bFlat7 = FakeMicrophone.tones(233.08, 293.66, 349.23, 415.30)
        // A fixed seed gives the same hiss on every run.
        val hiss = Random(1)
        // 8,192-sample frames: 0-7 a faint hiss (about -60 dBFS), 8-19 C, 20-31 Am, then Bb7.
        FakeMicrophone.play { index, rate ->
            val frame = index / 8192
            when {
                frame < 8 -> hiss.nextGaussian() * 0.001
                frame < 20 -> cMajor(index, rate)
                frame < 32 -> aMinor(index, rate)
                else -> bFlat7(index, rate)
            }
        }
        launch()
        menu("Acordes")
        // Bb7 is the last chord, so once it shows, the whole history has been built.
        waitFor("Bb7")
        // The history, after its clear button: nothing named during the hiss, each chord once, in order.
        assertEquals(listOf("C", "Am", "Bb7"), texts().dropWhile { it != "Limpar" }.drop(1))
    }
}
