package br.com.lorvaren

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.lorvaren.backend.BackendClient
import br.com.lorvaren.stubs.FakeMicrophone
import br.com.lorvaren.stubs.StandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Starts MainActivity as the app starts, with the stand-ins of stubs/ serving the sample pages; each
 * test calls [launch] (optionally with no name stored, or with the network down).
 */
abstract class AppTestBase {
    @get:Rule
    val rule = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected var standIn: StandIn? = null
    protected lateinit var scenario: ActivityScenario<MainActivity>

    // AndroidViewModelFactory keeps the first Application it saw in a static field, which outlives
    // Robolectric's per-test application: without this the view models write into an earlier test's files.
    @Before
    fun forgetFirstApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    protected fun launch(name: String? = "Ana", network: Boolean = true) {
        if (network) standIn = StandIn.start()
        // The name is saved before the activity starts, so bootstrap finds it and the gate opens
        // straight to the home screen.
        name?.let { BackendClient.saveName(app, it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Without a name or a network the gate or error screen stays up, so the caller waits for
        // the text it expects instead.
        if (name != null && network) waitFor("Buscar música ou artista")
    }

    @After
    fun closeApp() {
        // A test can fail before launch, leaving scenario unset.
        if (::scenario.isInitialized) scenario.close()
        standIn?.close()
        FakeMicrophone.stop()
    }

    protected fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        // Polls until at least one node shows the text; Compose's waitUntil throws once timeoutMs
        // passes.
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Actions on the returned node fail unless exactly one node matches.
     */
    protected fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction = rule.onNodeWithText(text, substring)

    /** Types in the search field and waits for a result with that title. */
    protected fun search(query: String, title: String) {
        text("Buscar música ou artista").performTextInput(query)
        waitFor(title)
    }

    /** Searches and opens the song; waits until its cifra shows. */
    protected fun openSong(query: String, title: String, line: String) {
        search(query, title)
        text(title).performClick()
        waitFor(line, substring = true)
    }
}
