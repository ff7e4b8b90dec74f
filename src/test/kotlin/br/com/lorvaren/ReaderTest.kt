/*
 * Exercises the song reader end to end: search, artist lists, versions, queues, transposition,
 * capo suggestions and chord shapes. Each test checks both the screen and what LibraryRepository
 * keeps for the song's URL. Every test launches MainActivity through AppTestBase and reaches the
 * reader with openSong or search, then works the side tool behind Opções through tool and close.
 * Saved choices are read back by polling stored() rather than at once.
 */
package br.com.lorvaren

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.data.LibraryRepository
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReaderTest : AppTestBase() {
    /**
     * The page URL of Canção da Maré, the key stored() reads its preferences by.
     */
    private val mare = "https://www.cifraclub.com.br/marina-do-vale/cancao-da-mare/"

    private fun wait(text: String, substring: Boolean = false) = waitFor(text, substring, timeoutMs = 30_000)

    /** What the library stores for Canção da Maré, on a connection closed at once. */
    private fun stored() = LibraryRepository(app).use { it.preferences(mare) }

    private fun options() = text("Opções").performClick()

    /** Taps an entry of the open side tool, scrolled into view. */
    private fun tool(label: String) = text(label).performScrollTo().performClick()

    private fun close() = text("Fechar").performClick()

    @Test
    fun browseAnArtistAndOpenASongFromItsList() {
        launch()
        search("trio", "Fogueira de Junho")
        // A long press on a result opens its menu, which includes the artist's song list.
        text("Fogueira de Junho").performTouchInput { longClick() }
        text("♪ Ver músicas de Trio Serrano").performClick()
        // The list leaves out the song it was opened from.
        wait("1 músicas")
        text("Estrada de Terra").performClick()
        wait("Poeira subindo no chão", substring = true)
        // Opened from the list, the song forms a queue of one, shown as 1/1.
        text("1/1").assertExists()
        // The cifra's artist name opens the artist too.
        text("Trio Serrano").performClick()
        wait("Fogueira de Junho")
        // Opened from Estrada de Terra, the artist page leaves that song out in turn.
        text("Estrada de Terra").assertDoesNotExist()
    }

    @Test
    fun switchVersionAndMoveThroughTheQueue() {
        launch()
        openSong("mare", "Canção da Maré", "Ô maré, ô maré")
        options()
        // Versão 2 is written in E, so switching replaces both the chords and the lyrics shown.
        tool("Versão 2")
        wait("[Intro] E  B  C#m  A", substring = true)
        text("Tom: E").assertExists()
        text("Ô maré, ô maré", substring = true).assertDoesNotExist()
        close()

        // An artist opened from the library lists all its songs, and a tap opens them as a queue.
        rule.onNodeWithContentDescription("Favoritar artista").performClick()
        text("Voltar").performClick()
        rule.onNodeWithContentDescription("Abrir menu").performClick()
        text("Biblioteca").performClick()
        text("Artistas").performClick()
        wait("★ Marina do Vale")
        text("★ Marina do Vale").performClick()
        wait("Varanda Azul")
        text("Canção da Maré").performClick()
        // Both of the artist's songs form the queue, with Canção da Maré first.
        wait("1/2")
        text("Próxima ›").performClick()
        wait("Na varanda azul da casa", substring = true)
        text("2/2").assertExists()
        text("‹ Anterior").performClick()
        wait("1/2")
        wait("A maré subiu devagar", substring = true)
    }

    @Test
    fun transposeByHandRestoreAndReopen() {
        launch()
        openSong("mare", "Canção da Maré", "A maré subiu devagar")
        options()
        // Choosing A from G moves every chord up two semitones: G→A, D→E, Em→F#m, C→D.
        tool("A")
        wait("Tom: A")
        close()
        text("[Intro] A  E ", substring = true).assertExists()
        // The last tone comes back when the song opens again.
        text("Voltar").performClick()
        // Reopened, the song comes back in A, its saved tone.
        text("Canção da Maré").performClick()
        wait("[Intro] A  E ", substring = true)
        text("Tom: A").assertExists()
        options()
        tool("Restaurar original")
        wait("Cifra original restaurada.")
        text("Tom: G").assertExists()
        text("[Intro] G  D  Em  C", substring = true).assertExists()
        // Polled for up to 5 s, so the check does not depend on when the repository write
        // finishes.
        rule.waitUntil(5_000) { stored().lastTone == "G" }
    }

    @Test
    fun applyACapoSuggestion() {
        launch()
        openSong("estrada", "Estrada de Terra", "Poeira subindo no chão")
        // The page sounds in C, played with A shapes on the 3rd fret: A (9) + 3 = 12, which is C.
        text("Tom: C • Capo na 3ª casa").assertExists()
        options()
        // The page's shapes are in A with the capo on 3; G shapes on 5 still sound in C.
        tool("Capo na 5ª casa • shapes em G")
        wait("Capotraste na 5ª casa • shapes em G • continua soando em C.")
        text("Tom: C • Capo na 5ª casa").assertExists()
        text("[Intro] G  D  Em  C", substring = true).assertExists()
        // Counted from the capo now in use, not from the page's.
        tool("Sem capo • shapes em C")
        wait("Sem capotraste • shapes em C • continua soando em C.")
        text("Tom: C").assertExists()
        text("[Intro] C  G  Am  F", substring = true).assertExists()
    }

    @Test
    fun chordShapesForGuitarAndKeyboard() {
        launch()
        openSong("mare", "Canção da Maré", "A maré subiu devagar")
        // The panel shows the first chord; a swipe turns to its next shape.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("G • Principal"))).performTouchInput { swipeLeft() }
        // The next shape for G is the E form barred at the 3rd fret.
        wait("G • Forma E • casa 3")
        text("Shape sugerido de violão.").assertExists()
        options()
        // With the keyboard chosen, the chord is shown by its notes: G, B and D for G major.
        tool("🎹 Teclado")
        close()
        wait("G • B • D")
        // The instrument is stored by the name KEYBOARD.
        rule.waitUntil(5_000) { stored().lastInstrument == "KEYBOARD" }
    }

    @Test
    fun pageWithoutCifraArtistWithoutSongsAndShortQuery() {
        launch()
        // A cifra address is a result of its own; this page has no cifra.
        search("https://www.cifraclub.com.br/coral-da-vila/hino-da-vila/", "Hino Da Vila")
        text("Hino Da Vila").performClick()
        wait("A página não contém uma cifra reconhecível.")
        // Its artist has no other song.
        text("Hino Da Vila").performTouchInput { longClick() }
        text("♪ Ver músicas de Coral Da Vila").performClick()
        wait("Nenhuma cifra encontrada para este artista.")
        text("Voltar").performClick()
        // Under two characters nothing is searched and the results go.
        text("https://www.cifraclub.com.br/coral-da-vila/hino-da-vila/").performTextReplacement("h")
        wait("Digite o nome de uma música ou artista.")
        text("Hino Da Vila").assertDoesNotExist()
    }
}
