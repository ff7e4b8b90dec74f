/*
 * Draws one pager page as the guitar shape at that page index, which must lie within guitarShapes.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

import br.com.lorvaren.music.ChordShapes

@Composable
internal fun PagerScope.ChordShapePagerContent(
    guitarShapes: List<ChordShapes.Shape>,
    page: Int,
) {
    GuitarShapePage(guitarShapes[page])
}
