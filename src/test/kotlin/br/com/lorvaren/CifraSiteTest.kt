package br.com.lorvaren

import br.com.lorvaren.data.CifraClubParser
import br.com.lorvaren.data.CifraClubSearchProvider
import br.com.lorvaren.data.CifraPipeline
import br.com.lorvaren.data.CifraRepository
import br.com.lorvaren.data.HttpClient
import br.com.lorvaren.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CifraSiteTest {
    @Test
    fun previewAndSearchReachTheSite() {
        StandIn.start().use {
            val app = RuntimeEnvironment.getApplication()
            val provider = CifraClubSearchProvider(app)
            val pipeline = CifraPipeline(HttpClient(), CifraClubParser(), provider, CifraRepository(app))
            val url = "https://www.cifraclub.com.br/marina-do-vale/cancao-da-mare/"

            val cifra = pipeline.preview(url)
            assertEquals("Canção da Maré" to "Marina do Vale", cifra.title to cifra.artist)
            assertEquals("G", cifra.tone)
            assertTrue(cifra.content, cifra.content.contains("G                 D\n  A maré subiu devagar"))
            assertEquals(
                listOf("Principal" to url, "Simplificada" to "${url}simplificada.html", "Versão 2" to "${url}versao-2.html"),
                cifra.versions.map { it.label to it.url },
            )

            val found = runBlocking { provider.search("cancao mare", 15) }
            assertEquals(listOf(url), found.map { it.url })
            assertEquals("Canção da Maré" to "Marina do Vale", found[0].title to found[0].artist)
        }
    }
}
