package br.com.lorvaren.stubs

import br.com.lorvaren.data.CifraClubApiConfig
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the Cifra Club site (www.cifraclub.com.br and the bare host) and its search API
 * (CifraClubApiConfig.SEARCH_BASE_URLS), answered from a folder of pages:
 * - /<artist>/<song>/ is <artist>/<song>/index.html, /<artist>/<song>/<version>.html the file beside it;
 * - /<artist>/musicas.html lists the artist's songs in the folder (links with a primaryLabel title);
 * - "<base>/search/ac/<query>/1/false/" (and searchWithOnlyInstruments) answers the songs whose title and
 *   artist, read from the pages' <h1> and <h2>, hold every word of the query (as a word start, accents ignored).
 * GET and HEAD; anything else is a 404.
 */
internal class CifraClubSite(private val pages: File) {
    private class Song(val artistSlug: String, val slug: String, val title: String, val artist: String)

    fun handle(host: String, request: Request): Response {
        if (request.method != "GET" && request.method != "HEAD") return Response(405, HTML, ByteArray(0))
        val path = request.path.substringBefore('?')
        if (host in API_HOSTS) return search(host, path)
        val parts = path.split('/').filter(String::isNotEmpty)
        val file = when {
            parts.size == 2 && parts[1] == "musicas.html" -> return catalog(parts[0])
            parts.size == 2 && path.endsWith("/") -> File(pages, "${parts[0]}/${parts[1]}/index.html")
            parts.size == 3 && parts[2].endsWith(".html") && parts[2] != "index.html" -> File(pages, parts.joinToString("/"))
            else -> null
        }
        /**
         * HEAD gets the same Response as GET, body included, whereas an HTTP server following the
         * standard sends only the headers for HEAD.
         */
        return if (file?.isFile == true) html(file.readText()) else NOT_FOUND
    }

    private fun search(host: String, path: String): Response {
        val base = APIS.firstOrNull { it.host == host && path.startsWith(it.path.trimEnd('/') + "/") } ?: return NOT_FOUND
        val parts = path.removePrefix(base.path.trimEnd('/')).split('/').filter(String::isNotEmpty)
        if (parts.size != 5 || parts[0] !in setOf("search", "searchWithOnlyInstruments") || parts[1] != "ac") return NOT_FOUND
        val query = words(URLDecoder.decode(parts[2], "UTF-8"))
        val found = songs().filter { song ->
            val text = words("${song.title} ${song.artist}")
            query.isNotEmpty() && query.all { word -> text.any { it.startsWith(word) } }
        }
        val json = JSONArray(found.map {
            JSONObject().put("name_music", it.title).put("name_artist", it.artist)
                .put("path_artist", it.artistSlug).put("name_music_slug", it.slug)
        })
        return Response(200, "application/json; charset=UTF-8", json.toString().toByteArray())
    }

    private fun catalog(artistSlug: String): Response {
        val songs = songs(artistSlug)
        if (songs.isEmpty()) return NOT_FOUND
        val items = songs.joinToString("\n") {
            """<li><a href="/${it.artistSlug}/${it.slug}/"><span class="primaryLabel">${it.title}</span></a></li>"""
        }
        return html("<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>${songs[0].artist}</title></head>\n" +
            "<body>\n<h1>${songs[0].artist}</h1>\n<ul>\n$items\n</ul>\n</body></html>\n")
    }

    private fun songs(artistSlug: String? = null): List<Song> =
        (pages.listFiles() ?: emptyArray()).filter { it.isDirectory && (artistSlug == null || it.name == artistSlug) }
            .sortedBy { it.name }
            .flatMap { artist ->
                (artist.listFiles() ?: emptyArray()).filter { File(it, "index.html").isFile }.sortedBy { it.name }.map { song ->
                    val html = File(song, "index.html").readText()
                    Song(artist.name, song.name, heading(html, "h1"), heading(html, "h2"))
                }
            }

    private fun heading(html: String, tag: String) = Regex("<$tag[^>]*>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL)
        .find(html)?.groupValues?.get(1)?.replace(Regex("<[^>]+>"), "")?.trim().orEmpty()

    private fun words(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        .lowercase().split(Regex("[^a-z0-9]+")).filter(String::isNotEmpty)

    private fun html(text: String) = Response(200, HTML, text.toByteArray())

    companion object {
        private const val HTML = "text/html; charset=UTF-8"
        private val NOT_FOUND = Response(404, HTML, "<html><body><h1>Página não encontrada</h1></body></html>".toByteArray())
        private val APIS = CifraClubApiConfig.SEARCH_BASE_URLS.map(::URI)
        private val API_HOSTS = APIS.map { it.host }.toSet()
        val HOSTS = setOf("www.cifraclub.com.br", "cifraclub.com.br") + API_HOSTS
    }
}
