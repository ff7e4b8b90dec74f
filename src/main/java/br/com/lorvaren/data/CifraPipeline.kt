/*
 * Fetches chord-sheet search results and full sheets, preferring live network data and falling
 * back to what the repository has stored. Search merges provider results with repository hits,
 * deduplicated by artist/song path. Preview downloads and parses a sheet, fills in its versions,
 * then upserts it. Version discovery probes the simplified and numbered version URLs over HTTP and
 * memoizes the sorted list per main URL in a concurrent map shared by all calls.
 */
package br.com.lorvaren.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CifraPipeline(
    private val client: HttpClient,
    private val parser: CifraClubParser,
    private val searchProvider: CifraClubSearchProvider,
    private val repository: CifraRepository
) {
    /**
     * Keyed by the main song URL built in resolveVersions. Entries are never removed, so later
     * calls for the same song skip all HTTP probing.
     */
    private val versionCache = ConcurrentHashMap<String, List<CifraVersion>>()

    /**
     * Combina cache local + busca online.
     * IMPORTANTE: nunca consulta a cifra completa aqui, apenas resultados leves.
     */
    suspend fun search(query: String, limit: Int = 30): List<SearchResult> {
        // The repository lookup runs before the provider call so its hits are ready as the
        // fallback if the provider throws.
        val cached = withContext(Dispatchers.IO) { repository.search(query, limit) }

        return try {
            val primary = searchProvider.search(query, limit)
            mergeResults(primary, cached, limit)
        } catch (error: Throwable) {
            // A cancelled caller stops here, however the provider wrapped the cancellation.
            currentCoroutineContext().ensureActive()
            // With no local hits, the provider's original error propagates unchanged.
            if (cached.isNotEmpty()) cached.take(limit) else throw error
        }
    }

    /**
     * Retorna o catálogo leve do artista para navegação.
     * Também não consulta cifra completa.
     */
    suspend fun browseArtist(
        artist: String,
        sourceSongUrl: String? = null,
        limit: Int = 750
    ): List<SearchResult> = searchProvider.browseArtist(
        artist = artist,
        sourceSongUrl = sourceSongUrl,
        limit = limit
    )

    /**
     * Carrega a cifra completa.
     * Em caso de falha, usa a cópia salva no repositório.
     */
    fun preview(url: String): Cifra {
        val normalized = CifraClubParser.normalizeUrl(url)
        return try {
            // A failure anywhere in download, parse, version probing or upsert falls through to
            // the stored copy.
            val parsed = parser.parse(client.getText(normalized), normalized)
            parsed.copy(
                versions = resolveVersions(parsed)
            ).also(repository::upsert)
        } catch (error: Throwable) {
            repository.getByUrl(normalized) ?: throw error
        }
    }

    internal fun resolveVersions(cifra: Cifra): List<CifraVersion> {
        val url = CifraClubParser.normalizeUrl(cifra.sourceUrl)
        val segments = java.net.URI(url)
            .path
            .split('/')
            .filter(String::isNotBlank)

        // A path with fewer than two segments, such as a bare artist page, keeps the parsed
        // versions without probing or caching.
        if (segments.size < 2) return cifra.versions

        val artist = segments[0]
        val song = segments[1]
        // A deeper path such as /artist/song/versao-3.html collapses to this URL, so every version
        // of a song shares one cache entry.
        val mainUrl = "https://www.cifraclub.com.br/$artist/$song/"

        // A cache hit still merges in this page's versions, but that merged list is not written
        // back to the cache.
        versionCache[mainUrl]?.let { cached ->
            return mergeVersionLists(cached, cifra.versions)
        }

        val versions = linkedMapOf<String, CifraVersion>()

        fun addVersion(version: CifraVersion) {
            val normalized = runCatching {
                CifraClubParser.normalizeUrl(version.url)
            }.getOrNull() ?: return

            val path = java.net.URI(normalized).path
            // A URL ending in a slash yields an empty file name, which becomes "principal" and
            // matches no special label.
            val fileName = path.substringAfterLast('/').ifBlank { "principal" }

            val label = when {
                normalized == mainUrl -> "Principal"
                fileName.equals("simplificada.html", ignoreCase = true) -> "Simplificada"
                // For "versao-7.html" the label becomes "Versão 7". Any other non-main,
                // non-simplified URL keeps its incoming label.
                Regex("""(?i)versao-(\d+)\.html""").matches(fileName) ->
                    "Versão ${
                        Regex("""\d+""")
                            .find(fileName)
                            ?.value
                            .orEmpty()
                    }"
                else -> version.label
            }

            // The first entry per normalized URL wins, so the main entry added before the page's
            // versions keeps the "Principal" label.
            versions.putIfAbsent(normalized, version.copy(label = label, url = normalized))
        }

        // Sempre garante a versão principal.
        addVersion(CifraVersion("Principal", mainUrl))

        // Preserva versões encontradas pela página atual.
        cifra.versions.forEach(::addVersion)

        // Verifica simplificada diretamente.
        val simplifiedUrl = "${mainUrl}simplificada.html"

        // The probe is skipped when the page already listed the simplified URL.
        if (!versions.containsKey(simplifiedUrl) && client.existsDirect(simplifiedUrl)) {
            addVersion(CifraVersion("Simplificada", simplifiedUrl))
        }

        for (n in 2..20) {
            val candidate = "${mainUrl}versao-$n.html"

            // Probing stops at the first number that does not exist, so a gap ends the scan. At
            // most 19 probes are made, for 2 through 20.
            if (!client.existsDirect(candidate)) break

            addVersion(CifraVersion("Versão $n", candidate))
        }

        // Entries are ordered by versionOrder category, then by the first number in the label,
        // then by the label text. Example: Principal, Simplificada, Versão 2, Versão 10.
        val sorted = versions.values.sortedWith(
            compareBy<CifraVersion> { version ->
                versionOrder(version.label)
            }.thenBy { version ->
                versionNumber(version.label)
            }.thenBy(CifraVersion::label)
        )

        versionCache[mainUrl] = sorted

        return sorted
    }

    private fun mergeVersionLists(
        first: List<CifraVersion>,
        second: List<CifraVersion>
    ): List<CifraVersion> {
        // For a duplicate URL the entry from first wins, and URLs that fail normalization are
        // dropped.
        val merged = linkedMapOf<String, CifraVersion>()

        (first + second).forEach { version ->
            val url = runCatching {
                CifraClubParser.normalizeUrl(version.url)
            }.getOrNull() ?: return@forEach

            merged.putIfAbsent(
                url,
                version.copy(url = url)
            )
        }

        return merged.values.sortedWith(
            compareBy<CifraVersion> { version ->
                versionOrder(version.label)
            }.thenBy { version ->
                versionNumber(version.label)
            }.thenBy(CifraVersion::label)
        )
    }

    // Principal primeiro, depois Simplificada, depois versões numeradas e o resto.
    private fun versionOrder(label: String): Int {
        return when {
            label.equals("Principal", ignoreCase = true) -> 0
            label.contains("Simplificada", ignoreCase = true) -> 1
            // This check comes after the Simplificada check, so a label containing both words
            // sorts as 1.
            label.contains("Vers", ignoreCase = true) -> 2
            else -> 3
        }
    }

    /**
     * A label without digits gets Int.MAX_VALUE, which places it after the numbered labels in its
     * category.
     */
    private fun versionNumber(label: String): Int {
        return Regex("""\d+""")
            .find(label)
            ?.value
            ?.toIntOrNull() ?: Int.MAX_VALUE
    }

    private fun mergeResults(
        primary: List<SearchResult>,
        fallback: List<SearchResult>,
        limit: Int
    ): List<SearchResult> {
        // Primary results come first, so for a duplicate key the provider's result wins over the
        // cached one. The limit is applied after deduplication.
        return (primary + fallback)
            .mapNotNull { result ->
                val normalizedUrl = runCatching {
                    CifraClubParser.normalizeUrl(result.url)
                }.getOrNull() ?: return@mapNotNull null

                // Chave artista/música para descartar duplicatas da mesma cifra.
                val logicalKey = runCatching {
                    java.net.URI(normalizedUrl)
                        .path
                        .split('/')
                        .filter(String::isNotBlank)
                        .take(2)
                        .joinToString("/")
                        .lowercase()
                }.getOrDefault(normalizedUrl)

                logicalKey to result.copy(url = normalizedUrl)
            }
            .distinctBy { it.first }
            .map { it.second }
            .take(limit)
    }
}
