package br.com.lorvaren

import br.com.lorvaren.audio.GuitarString
import br.com.lorvaren.stubs.FakeMicrophone
import br.com.lorvaren.ui.ChordRecognizerViewModel
import br.com.lorvaren.ui.TunerViewModel
import java.util.Random
import kotlin.math.abs
import kotlin.math.pow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MicrophoneToolsTest {
    private fun <T> awaitState(what: String, state: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            state().let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("$what: ${state()}")
    }

    @After fun tearDown() = FakeMicrophone.stop()

    @Test
    fun tunerNamesTheStringAndReadsItsOffset() {
        FakeMicrophone.play(signal = FakeMicrophone.tones(110.0, amplitude = 0.3))
        val vm = TunerViewModel(RuntimeEnvironment.getApplication())
        vm.start()
        val inTune = awaitState("in tune", { vm.state.value }) { it.hasPitch && it.inTune }
        assertEquals(GuitarString.A2, inTune.targetString)
        assertEquals(0.0, inTune.cents, 1.0)
        assertEquals("Afinado", inTune.message)

        // 20 cents sharp: the needle settles near +20 and asks to loosen the string.
        FakeMicrophone.play(signal = FakeMicrophone.tones(110.0 * 2.0.pow(20.0 / 1200.0), amplitude = 0.3))
        val sharp = awaitState("sharp", { vm.state.value }) { abs(it.cents - 20.0) < 2.0 }
        assertEquals(GuitarString.A2, sharp.targetString)
        assertEquals("Afrouxe a corda", sharp.message)
        vm.stop()
    }

    @Test
    fun chordRecognizerFollowsTheChordsAndIgnoresSilence() {
        val cMajor = FakeMicrophone.tones(261.63, 329.63, 392.00)
        val aMinor = FakeMicrophone.tones(220.00, 261.63, 329.63)
        val bFlat7 = FakeMicrophone.tones(233.08, 293.66, 349.23, 415.30)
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
        val vm = ChordRecognizerViewModel(RuntimeEnvironment.getApplication())
        vm.start()
        val heard = awaitState("Bb7", { vm.state.value }) { it.chord == "Bb7" }
        // Nothing was named during the hiss, and each chord once, in order.
        assertEquals(listOf("C", "Am", "Bb7"), heard.history)
        vm.stop()
    }
}
