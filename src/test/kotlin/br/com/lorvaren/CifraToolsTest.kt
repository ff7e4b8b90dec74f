package br.com.lorvaren

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.data.LibraryRepository
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The reader's "Mais" tools (local edit, sharing) and saving a song for offline use. */
@RunWith(AndroidJUnit4::class)
class CifraToolsTest : AppTestBase() {
    private fun openMare() = openSong("mare", "Canção da Maré", "A maré subiu devagar")

    /**
     * The action is scrolled into view first because the menu can extend past the screen.
     */
    private fun more(action: String) {
        text("Mais").performClick()
        text(action).performScrollTo().performClick()
    }

    /** The chooser's inner ACTION_SEND intent. */
    private fun sharedIntent(): Intent {
        // nextStartedActivity removes the intent it returns, so each call reads the next share in
        // order.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test
    fun editSurvivesReopeningAndClearingShowsTheOriginal() {
        launch()
        openMare()
        more("Editar cifra")
        // Replaces the whole cifra with one chord line and one lyric line.
        rule.onNode(hasSetTextAction()).performTextReplacement("G\n  Minha maré editada")
        text("Salvar").performClick()
        waitFor("Minha maré editada", substring = true)
        // Closing, going back and reopening proves the edit comes from storage, not from the open
        // screen.
        text("Fechar").performClick()
        text("Voltar").performClick()
        text("Canção da Maré").performClick()
        waitFor("Edição local carregada.")
        text("Minha maré editada", substring = true).assertExists()

        more("Remover edição local")
        waitFor("A maré subiu devagar", substring = true)
        text("Minha maré editada", substring = true).assertDoesNotExist()
        // The screen can revert before the stored edit is cleared, so the repository is polled;
        // single() also asserts that exactly one song is in the recent list.
        LibraryRepository(app).use { library ->
            val url = library.listRecentSongs().single().url
            rule.waitUntil(5_000) { library.preferences(url).localEdit.isEmpty() }
        }
    }

    @Test
    @Config(shadows = [PdfNatives::class])
    fun sharesTextAndPdf() {
        launch()
        openMare()
        more("Compartilhar texto")
        val text = sharedIntent().getStringExtra(Intent.EXTRA_TEXT)!!
        // Shared text starts with title, artist and key, each on its own line, then the lyrics.
        assertTrue(text, text.startsWith("Canção da Maré\nMarina do Vale\nTom: G\n") && "A maré subiu devagar" in text)

        text("Compartilhar PDF").performScrollTo().performClick()
        val pdf = sharedIntent()
        assertEquals("application/pdf", pdf.type)
        // Without the read grant the receiving app couldn't open the content URI.
        assertTrue(pdf.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = pdf.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
        assertEquals("content://br.com.lorvaren.files/exports/Can_o_da_Mar_.pdf", uri.toString())
        val file = File(app.cacheDir, "exports/Can_o_da_Mar_.pdf")
        // Only the first four bytes are compared, since PdfNatives writes nothing but a header.
        assertEquals("%PDF", file.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun songSavedOfflineOpensWithTheNetworkDown() {
        launch()
        search("mare", "Canção da Maré")
        // A long press opens the song's action sheet, where the offline save is offered.
        text("Canção da Maré").performTouchInput { longClick() }
        text("⬇ Salvar para uso offline").performClick()
        waitFor("Canção da Maré salva para uso offline.", timeoutMs = 30_000)
        // With the server gone, opening the song can succeed only from the saved copy.
        standIn?.close()
        standIn = null
        text("Canção da Maré").performClick()
        waitFor("A maré subiu devagar", substring = true, timeoutMs = 30_000)
    }
}

/**
 * AndroidViewModelFactory keeps the first Application it sees in a static, and Robolectric keeps statics
 * from test to test: without this, later tests' view models would use the first test's files and database.
 */
/**
 * Robolectric has no PdfDocument natives (the document handle stays 0, so startPage throws "document is
 * closed!"): pages are drawn on bitmap canvases and writeTo writes a bare PDF header.
 */
@Implements(PdfDocument::class)
class PdfNatives {
    /**
     * A non-zero handle is what lets PdfDocument treat the document as open.
     */
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(document: Long) = Unit
    /**
     * Ignores the document and the chunk buffer and writes just a PDF header line.
     */
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n".toByteArray())
    @Implementation fun nativeClose(document: Long) = Unit

    companion object {
        /**
         * Holding each Canvas keeps its bitmap referenced while PdfDocument draws through the
         * handle handed back for it.
         */
        private val pages = mutableListOf<Canvas>()

        @JvmStatic @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).also { pages += it }
            // PdfDocument builds the page's Canvas from the returned handle, so a real bitmap
            // canvas's native pointer gives drawing a target; the getter isn't public API, hence
            // reflection.
            return Canvas::class.java.getMethod("getNativeCanvasWrapper").invoke(canvas) as Long
        }
    }
}
