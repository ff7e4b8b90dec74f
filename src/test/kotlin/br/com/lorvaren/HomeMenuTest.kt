/*
 * Exercises the screens reached from the ☰ side menu and the library store behind them. It covers
 * favouriting and building a repertoire through the UI, theme choices that survive a recreate, and
 * the capture setting written to shared preferences and read again on a fresh launch. It also
 * calls LibraryRepository directly to check duplicate handling. UI steps mostly use tap, which
 * clicks a label and waits for the text proving the click took effect.
 */
package br.com.lorvaren

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.data.LibraryRepository
import br.com.lorvaren.data.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** What the side menu ☰ opens: the library, the theme choices and the settings dialog. */
@RunWith(AndroidJUnit4::class)
class HomeMenuTest : AppTestBase() {
    private fun menu(entry: String) {
        text("☰").performClick()
        text(entry).performClick()
    }

    private fun tap(label: String, shows: String, scroll: Boolean = false) {
        text(label).apply { if (scroll) performScrollTo() }.performClick()
        waitFor(shows)
    }

    @Test
    fun favouriteAndRepertoireFromTheLibrary() {
        launch()
        search("mare", "Canção da Maré")
        text("Canção da Maré").performTouchInput { longClick() }
        // The option's label flips to the remove form once the song is a favourite.
        tap("☆ Favoritar música", "★ Remover música dos favoritos")
        text("Fechar").performClick()
        menu("Biblioteca")
        waitFor("Canção da Maré")
        // The confirmation message doesn't carry over into the library screen.
        text("Música adicionada aos favoritos.").assertDoesNotExist()

        tap("Repertórios", "Crie repertórios para ensaio, culto, show ou qualquer sequência de músicas.")
        tap("Criar", "Digite um nome para o repertório.")
        rule.onNode(hasSetTextAction()).performTextInput("Ensaio")
        // The second Criar confirms the name-entry dialog.
        tap("Criar", "Abrir repertório")
        text("★ Músicas").performClick()
        tap("＋ Repertório", "♫ Ensaio")
        tap("♫ Ensaio", "Música adicionada ao repertório.")
        text("Repertórios").performClick()
        tap("Ensaio", "1. Canção da Maré")
        text("1. Canção da Maré").performClick()
        waitFor("A maré subiu devagar", substring = true, timeoutMs = 30_000)
        // Opening from a repertoire shows the song's position: the first of one.
        text("1/1").assertExists()

        text("Voltar").performClick()
        tap("Excluir", "Repertório removido.")
        text("★ Músicas").performClick()
        // Unstarring the only favourite leaves the list empty, which shows its empty-state text.
        rule.onNode(hasContentDescription("Favoritar música Canção da Maré")).performClick()
        waitFor("Você ainda não favoritou nenhuma música.")
    }

    @Test
    fun colourThemeAndDarkModeFromTheMenu() {
        launch()
        text("☰").performClick()
        // The ✓ marks the selected colour, so the default one must lose it.
        tap("Roxo", "✓ Roxo")
        text("✓ Azul claro").assertDoesNotExist()
        tap("☾ Tema escuro", "☀ Tema claro")
        // A rotation keeps the open menu and the theme.
        scenario.recreate()
        waitFor("☀ Tema claro")
        text("✓ Roxo").assertExists()
        // The settings dialog shows the same theme state.
        text("Configurações").performClick()
        waitFor("☀ Modo claro")
        text("✓ Roxo").assertExists()
    }

    @Test
    fun captureSettingIsStoredReadOnStartAndRestored() {
        launch()
        menu("Configurações")
        tap("Microfone", "✓ Microfone")
        // Reading the preferences file directly checks what launch-time code will see.
        val capture = app.getSharedPreferences("sola_captor_capture", Context.MODE_PRIVATE)
        assertEquals("MIC", capture.getString("source_mode", null))

        // A fresh launch proves the setting is read from storage on start.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Buscar música ou artista")
        menu("Configurações")
        waitFor("✓ Microfone")
        tap("Restaurar padrões da captura", "✓ Automático", scroll = true)
        // Restoring defaults removes every key instead of writing default values.
        assertTrue(capture.all.isEmpty())
    }

    @Test
    fun repertoireKeepsOneEntryPerNameAndSong() {
        LibraryRepository(app).use { library ->
            val id = library.createRepertoire("Ensaio")
            // Names are trimmed before matching, so " Ensaio " finds the same repertoire.
            assertEquals(id, library.createRepertoire(" Ensaio "))
            val a = SearchResult("A", "https://x/a/", "", "X")
            // The third entry shares a's url, so it is dropped and the first title is kept.
            listOf(a, SearchResult("B", "https://x/b/", "", "X"), a.copy(title = "A de novo")).forEach { library.addToRepertoire(id, it) }
            // The library lists are keyed by url and id: a repeat would break them.
            assertEquals(listOf("A", "B"), library.songsInRepertoire(id).map { it.title })
            assertEquals(listOf(2), library.listRepertoires().map { it.songCount })
            library.deleteRepertoire(id)
            assertTrue(library.listRepertoires().isEmpty() && library.songsInRepertoire(id).isEmpty())
        }
    }
}
