/*
 * Shares a song's title, artist, tone and content through an Android share chooser, either as
 * plain text or as a PDF. sharePdf first renders the content into A4-sized pages with createPdf,
 * which wraps long lines with wrapMonospace. It writes the file under cacheDir/exports and then
 * exposes it through FileProvider so the receiving app can read it.
 */
package br.com.lorvaren.data

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

object CifraExporter {

    fun shareText(
        context: Context,
        title: String,
        artist: String,
        tone: String,
        content: String,
    ) {
        val text = buildString {
            append(title).append('\n')
            // A blank artist or tone is left out entirely, with no empty line in its place.
            if (artist.isNotBlank()) append(artist).append('\n')
            if (tone.isNotBlank()) append("Tom: $tone").append('\n')
            append('\n').append(content).append('\n').append('\n')
            append("Sola Captor")
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, "Compartilhar cifra"))
    }

    fun sharePdf(
        context: Context,
        title: String,
        artist: String,
        tone: String,
        content: String,
    ) {
        val pdfFile = createPdf(context, title, artist, tone, content)
        // The authority must match a FileProvider that the app declares, with a path that covers
        // cacheDir/exports. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", pdfFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Compartilhar PDF"))
    }

    private fun createPdf(
        context: Context,
        title: String,
        artist: String,
        tone: String,
        content: String,
    ): File {
        // 595 x 842 points is an A4 page, and y is always a text baseline measured from the top.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 38f
        val lineHeight = 15f
        // This is a character count, not a measured width, so it relies on the content text being
        // monospace.
        val maxChars = 86

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(11, 31, 58)
            textSize = 19f
            isFakeBoldText = true
        }
        val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.DKGRAY
            textSize = 10f
        }
        val contentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            textSize = 10.2f
            typeface = android.graphics.Typeface.MONOSPACE
        }

        val document = PdfDocument()
        var pageNumber = 1
        var page = document.startPage(
            PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create(),
        )
        var canvas: Canvas = page.canvas
        var y = margin

        fun drawHeader() {
            // The title is cut to 55 characters. The header is drawn only on the first page.
            canvas.drawText(title.take(55), margin, y, titlePaint)
            y += 18f
            // If both artist and tone are blank, this draws an empty string but still reserves the
            // 22 points below it.
            canvas.drawText(listOfNotNull(artist.takeIf { it.isNotBlank() }, tone.takeIf { it.isNotBlank() }?.let { "Tom: $it" }).joinToString(" • "), margin, y, metaPaint)
            y += 22f
        }

        fun startNextPageIfNeeded() {
            // The check runs before each line, so a new page starts when the next baseline would
            // pass 804. The header leaves the first page starting at 78, which gives it 49 body
            // lines. Later pages start at 38 and hold 52.
            if (y > pageHeight - margin) {
                // The open page must be finished before startPage is called again, because
                // PdfDocument allows only one open page at a time.
                document.finishPage(page)
                pageNumber++
                page = document.startPage(
                    PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create(),
                )
                canvas = page.canvas
                y = margin
            }
        }

        fun drawLine(text: String, paint: Paint) {
            startNextPageIfNeeded()
            canvas.drawText(text, margin, y, paint)
            y += lineHeight
        }

        drawHeader()

        // Windows and old Mac line endings are turned into newlines first. Empty source lines
        // still use up one line height.
        content
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .split('\n')
            .forEach { line ->
                val wrapped = wrapMonospace(line, maxChars)
                if (wrapped.isEmpty()) {
                    drawLine("", contentPaint)
                } else {
                    wrapped.forEach { segment -> drawLine(segment, contentPaint) }
                }
            }

        document.finishPage(page)

        val exportsDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Each run of characters other than ASCII letters, digits, underscore or hyphen becomes
        // one underscore, so "Ave Maria (Ao Vivo)" becomes "Ave_Maria_Ao_Vivo_". Only an empty
        // result falls back to "cifra". An equal name overwrites the earlier export.
        val safeName = title.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(42).ifBlank { "cifra" }
        val output = File(exportsDir, "$safeName.pdf")
        // The document is written to the file before it is closed, and closed even if writing fails.
        try {
            FileOutputStream(output).use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return output
    }

    /**
     * Lines that fit are returned as they are, indentation included. Longer lines break at the
     * last space at or before index maxChars, as long as that space is at index 43 or later.
     * Otherwise they are cut hard at maxChars.
     */
    private fun wrapMonospace(line: String, maxChars: Int): List<String> {
        if (line.length <= maxChars) return listOf(line)
        val chunks = mutableListOf<String>()
        var rest = line
        while (rest.length > maxChars) {
            val breakAt = rest.lastIndexOf(' ', startIndex = maxChars).takeIf { it >= maxChars / 2 } ?: maxChars
            chunks += rest.substring(0, breakAt)
            // The space at the break is dropped and trimStart removes any leading spaces. For a
            // 100-character line with a single space at 60, this gives a 60-character chunk and
            // then 39 characters.
            rest = rest.substring(breakAt).trimStart()
        }
        chunks += rest
        return chunks
    }
}
