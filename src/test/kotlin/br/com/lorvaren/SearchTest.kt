/*
 * Checks searching and opening a result, and that a late response never replaces a song opened
 * after it. The first song's page is slowed by 3 s and the second song is opened at once. After 4
 * s, past that delay, the second song must still be the one shown.
 */
package br.com.lorvaren

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchTest : AppTestBase() {
    @Test
    fun searchAndOpenAResult() {
        launch()
        openSong("mare", "Canção da Maré", "A maré subiu devagar")
        text("Marina do Vale").assertExists()
        // A song opened while a slower earlier one still loads stays open after that one arrives.
        text("Voltar").performClick()
        standIn!!.delays["/marina-do-vale/cancao-da-mare/"] = 3_000L
        text("mare").performTextReplacement("marina")
        waitFor("Varanda Azul")
        text("Canção da Maré").performClick()
        text("Varanda Azul").performClick()
        waitFor("Na varanda azul da casa", substring = true)
        Thread.sleep(4_000)
        text("Na varanda azul da casa", substring = true).assertExists()
    }
}
