package br.com.lorvaren

import br.com.lorvaren.backend.BootstrapResult
import br.com.lorvaren.backend.GateMode
import org.junit.Assert.assertEquals
import org.junit.Test

class AccessGateTest {
    private fun answer(status: String = "active", feedback: Boolean = false, campaign: Int? = null, minVersion: Int = 1) =
        BootstrapResult(status, "Ana", feedback, campaign, "Título", "Pergunta", minVersion, "9.9", "https://example/apk", "Bloqueado pelo suporte.")

    @Test
    fun eachBootstrapAnswerChoosesItsScreen() {
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(), "Ana"))
        assertEquals(GateMode.REGISTER, gateModeFor(answer(), " "))
        assertEquals(GateMode.UPDATE, gateModeFor(answer(minVersion = BuildConfig.VERSION_CODE + 1), "Ana"))
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(minVersion = BuildConfig.VERSION_CODE), "Ana"))
        // An update or a block comes before registering or feedback.
        assertEquals(GateMode.UPDATE, gateModeFor(answer(status = "blocked", minVersion = BuildConfig.VERSION_CODE + 1), ""))
        assertEquals(GateMode.BLOCKED, gateModeFor(answer(status = "blocked", feedback = true, campaign = 3), ""))
        assertEquals(GateMode.FEEDBACK, gateModeFor(answer(feedback = true, campaign = 3), "Ana"))
        // Feedback without a campaign can't be sent, so it doesn't hold the app.
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(feedback = true), "Ana"))
    }
}
