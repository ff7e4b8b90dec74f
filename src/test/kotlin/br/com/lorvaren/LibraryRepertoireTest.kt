package br.com.lorvaren

import br.com.lorvaren.data.SearchResult
import br.com.lorvaren.ui.LibraryViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryRepertoireTest {
    private fun LibraryViewModel.awaitState(what: String, done: (LibraryViewModel.UiState) -> Boolean): LibraryViewModel.UiState {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            state.value.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("$what: ${state.value}")
    }

    @Test
    fun repertoireIsCreatedFilledListedAndDeleted() {
        val vm = LibraryViewModel(RuntimeEnvironment.getApplication())
        val song = SearchResult("Asa Branca", "https://www.cifraclub.com.br/luiz-gonzaga/asa-branca/", "", "Luiz Gonzaga")

        vm.createRepertoire("  ")
        vm.awaitState("blank name") { it.message == "Digite um nome para o repertório." }

        vm.createRepertoire("Ensaio")
        val created = vm.awaitState("created") { s -> s.message == "Repertório salvo." && s.repertoires.any { it.name == "Ensaio" } }
        val repertoire = created.repertoires.single()

        vm.addToRepertoire(repertoire.id, song)
        vm.awaitState("added") { it.message == "Música adicionada ao repertório." }
        vm.openRepertoire(repertoire)
        val opened = vm.awaitState("opened") { it.selectedRepertoire?.id == repertoire.id && it.repertoireSongs.isNotEmpty() }
        assertEquals(listOf(song.url), opened.repertoireSongs.map { it.url })

        vm.deleteRepertoire(repertoire.id)
        vm.awaitState("deleted") { it.message == "Repertório removido." && it.repertoires.isEmpty() && it.selectedRepertoire == null }
    }
}
