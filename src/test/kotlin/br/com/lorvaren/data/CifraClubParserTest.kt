/*
 * Checks that CifraClubParser turns a Cifra Club page into a cifra: title, artist, plain chord
 * text, tone, shape tone, capo, checksum and versions. The song URL is normalised to https with
 * www and a trailing slash. It also checks the refusals, for pages without a cifra and for sheet
 * music, and the static normalizeUrl on other address forms.
 */
package br.com.lorvaren.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CifraClubParserTest {
    private val url = "https://www.cifraclub.com.br/luiz-gonzaga/asa-branca/"

    @Test
    fun pageGivesTitleArtistContentToneCapoAndVersions() {
        // The first h2 has no class and names no artist, so the artist has to come from the
        // classed h2 or its link.
        val page = """
            <html><head><title>Asa Branca</title></head><body>
            <h2>Menu principal</h2>
            <h1 class="t1">Asa Branca</h1>
            <h2 class="t3"><a href="/luiz-gonzaga/">Luiz Gonzaga</a></h2>
            <button class="a" data-anchor="--chord-tone">tom: <b>G</b> (forma dos acordes no tom de C)</button>
            <button class="a" data-anchor="--chord-capo">Capotraste na 5ª casa</button>
            <a href="/luiz-gonzaga/asa-branca/simplificada.html">Simplificada</a>
            <a href="https://www.cifraclub.com.br/luiz-gonzaga/asa-branca/versao-2.html">ver outra</a>
            <a href="/luiz-gonzaga/asa-branca/letra/">Letra</a>
            <a href="/luiz-gonzaga/olha-pro-ceu/">Olha pro céu</a>
            <pre data-chord-content="true"><!-- x --><b>G</b>          <b>C</b>
            Quando olhei a terra ardendo<br/>
            Qual fogueira de S&#227;o Jo&#xE3;o &amp; eu</pre>
            </body></html>
        """.trimIndent()
        // The address is passed without scheme, www or trailing slash, yet sourceUrl still comes
        // out as the full url above.
        val cifra = CifraClubParser().parse(page, "cifraclub.com.br/luiz-gonzaga/asa-branca")

        assertEquals("Asa Branca", cifra.title)
        assertEquals("Luiz Gonzaga", cifra.artist)
        assertEquals(url, cifra.sourceUrl)
        assertEquals(
            "G          C\nQuando olhei a terra ardendo\n\nQual fogueira de São João & eu",
            cifra.content,
        )
        // "forma dos acordes no tom de C" gives the shape tone C, kept apart from the sounding
        // tone G.
        assertEquals(listOf("G", "C", 5), listOf(cifra.tone, cifra.shapeTone, cifra.capo))
        assertEquals(64, cifra.checksum.length)
        assertEquals("Principal", cifra.version)
        // The page itself is listed first as Principal. The relative and absolute links both
        // resolve, and the second is named Versão 2 rather than by its link text. The lyrics page
        // and the other song are left out.
        assertEquals(
            listOf(
                CifraVersion("Principal", url),
                CifraVersion("Simplificada", url + "simplificada.html"),
                CifraVersion("Versão 2", url + "versao-2.html"),
            ),
            cifra.versions,
        )

        // The JSON-LD data wins over the h1. The title is its name without the artist prefix, and
        // the artist is its composer. A data-chord-content attribute with no value still marks the
        // content.
        val jsonLd = """<script type="application/ld+json">{"@type":"MusicComposition","name":"Luiz Gonzaga - Asa Branca",
            "composer":[{"@type":"Person","name":"Luiz Gonzaga"}]}</script><h1>Outro</h1><pre data-chord-content>A</pre>"""
        CifraClubParser().parse(jsonLd, url).let { assertEquals("Asa Branca" to "Luiz Gonzaga", it.title to it.artist) }
    }

    @Test
    fun pagesWithoutCifraAndOtherHostsAreRefused() {
        val noCifra = assertThrows(PipelineException::class.java) {
            CifraClubParser().parse("<html><h1>Asa Branca</h1></html>", url)
        }
        assertEquals("A página não contém uma cifra reconhecível.", noCifra.message)
        val sheet = assertThrows(PipelineException::class.java) {
            // A canonical link ending in partituras/ marks the page as sheet music even though it
            // has a heading.
            CifraClubParser().parse("""<link rel="canonical" href="${url}partituras/"><h1>Asa Branca</h1>""", url)
        }
        assertEquals("Este resultado é uma partitura, não uma cifra. Escolha uma versão de cifra nos resultados.", sheet.message)

        // A doubled slash is collapsed and the missing trailing slash added.
        assertEquals(url, CifraClubParser.normalizeUrl("https://www.cifraclub.com.br//luiz-gonzaga/asa-branca"))
        // http and the bare host become https with www; a version page keeps its .html name and
        // loses the trailing slash.
        assertEquals(url + "simplificada.html", CifraClubParser.normalizeUrl("http://cifraclub.com.br/luiz-gonzaga/asa-branca/simplificada.html/"))
        // Another host is refused with PipelineException instead of being returned.
        assertThrows(PipelineException::class.java) { CifraClubParser.normalizeUrl("https://www.letras.mus.br/luiz-gonzaga/asa-branca/") }
    }
}
