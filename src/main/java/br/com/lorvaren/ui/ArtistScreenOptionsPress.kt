package br.com.lorvaren.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import br.com.lorvaren.data.SearchResult

// Long press: selects the item whose options are shown.
class ArtistScreenOptionsPress(
    private val item: SearchResult,
    private val optionsItem: MutableState<SearchResult?>
) : (Offset) -> Unit {

    /**
     * The press offset is ignored. Compositions reading optionsItem recompose after this
     * write.
     */
    override fun invoke(offset: Offset) {
        optionsItem.value = item
    }
}
