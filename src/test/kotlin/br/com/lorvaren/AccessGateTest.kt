package br.com.lorvaren

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.backend.BackendClient
import br.com.lorvaren.backend.BootstrapResult
import br.com.lorvaren.backend.GateMode
import br.com.lorvaren.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccessGateTest : AppTestBase() {
    /**
     * Defaults describe an active user with no feedback request; each assertion overrides only the
     * field it tests.
     */
    private fun answer(status: String = "active", feedback: Boolean = false, campaign: Int? = null, minVersion: Int = 1) =
        BootstrapResult(status, "Ana", feedback, campaign, "Título", "Pergunta", minVersion, "9.9", "https://example/apk", "Bloqueado pelo suporte.")

    @Test
    fun eachBootstrapAnswerChoosesItsScreen() {
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(), "Ana"))
        // A name of only spaces counts as no name, so the gate asks to register.
        assertEquals(GateMode.REGISTER, gateModeFor(answer(), " "))
        assertEquals(GateMode.UPDATE, gateModeFor(answer(minVersion = BuildConfig.VERSION_CODE + 1), "Ana"))
        // minVersion equal to VERSION_CODE passes, so only a strictly higher minimum forces
        // UPDATE.
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(minVersion = BuildConfig.VERSION_CODE), "Ana"))
        // An update or a block comes before registering or feedback.
        assertEquals(GateMode.UPDATE, gateModeFor(answer(status = "blocked", minVersion = BuildConfig.VERSION_CODE + 1), ""))
        // Blocked outranks both a pending feedback campaign and the empty name.
        assertEquals(GateMode.BLOCKED, gateModeFor(answer(status = "blocked", feedback = true, campaign = 3), ""))
        assertEquals(GateMode.FEEDBACK, gateModeFor(answer(feedback = true, campaign = 3), "Ana"))
        // Feedback without a campaign can't be sent, so it doesn't hold the app.
        assertEquals(GateMode.ACTIVE, gateModeFor(answer(feedback = true), "Ana"))
    }

    @Test
    fun registerAtTheGate() {
        // With no stored name, launch doesn't wait for the search field, so the test waits for the
        // gate's button.
        launch(name = null)
        waitFor("Entrar")
        rule.onNode(hasSetTextAction()).performTextInput("Bia")
        text("Entrar").performClick()
        waitFor("Buscar música ou artista")
        assertEquals("Bia", BackendClient.storedName(app))
    }

    @Test
    fun failedBootstrapShowsErrorAndRetryPasses() {
        launch(network = false)
        waitFor("Tentar novamente")
        text("Não foi possível falar com o servidor.").assertExists()
        // The server must be up before the retry click, or the retry fails the same way.
        standIn = StandIn.start()
        text("Tentar novamente").performClick()
        waitFor("Buscar música ou artista")
        // A rotation keeps the passed gate and the song, with the network down again.
        openSong("mare", "Canção da Maré", "A maré subiu devagar")
        // Clearing standIn keeps closeApp from closing it twice.
        standIn?.close()
        standIn = null
        scenario.recreate()
        waitFor("A maré subiu devagar", substring = true)
    }
}
