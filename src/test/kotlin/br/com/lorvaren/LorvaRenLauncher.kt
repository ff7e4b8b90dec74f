package br.com.lorvaren

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.stubs.FakeMicrophone
import br.com.lorvaren.stubs.StandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on Robolectric, its host here, and does the host's part only: the stand-ins of stubs/
 * on the sample pages (or -Dpages=<folder>), optionally -Dwav=<16-bit PCM mono WAV> as the microphone,
 * then MainActivity. A user's name (-Dname) is typed at the gate; the first screen's texts are printed
 * and a PNG of it is written to target/lorvaren-start.png. Not part of the test run; see the README.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LorvaRenLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The WAV is loaded before launch so capture reads it from the start.
        System.getProperty("wav")?.let { FakeMicrophone.playWav(File(it)) }
        StandIn.start(System.getProperty("pages")?.let(::File) ?: StandIn.samplePages).use {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitUntil(20_000) { rule.onAllNodes(hasText("Entrar") or hasText("Buscar", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                if (rule.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isNotEmpty()) {
                    // Uses "Visitante" when no -Dname is given.
                    rule.onNode(hasSetTextAction()).performTextInput(System.getProperty("name") ?: "Visitante")
                    rule.onNodeWithText("Entrar").performClick()
                    rule.waitUntil(20_000) { rule.onAllNodes(hasText("Buscar", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                }
                rule.waitForIdle()
                // The unmerged tree keeps each text node separate, and one node can hold several
                // texts, hence the flatMap.
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                    .forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    // The callback runs on the main looper; check throws if the copy failed, and
                    // no PNG is written.
                    PixelCopy.request(activity.window, Rect(0, 0, view.width, view.height), bitmap, { result ->
                        check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
                        // The relative path resolves against the test's working directory.
                        val file = File("target/lorvaren-start.png")
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("PNG: ${file.absolutePath}")
                    }, Handler(Looper.getMainLooper()))
                }
                // Lets the main looper run the PixelCopy callback before the scenario closes.
                rule.waitForIdle()
            }
        }
        // This class has no @After, so the microphone is stopped here.
        FakeMicrophone.stop()
    }
}
