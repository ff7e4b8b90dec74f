package br.com.lorvaren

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
    }
}
