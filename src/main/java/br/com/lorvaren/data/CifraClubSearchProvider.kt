/*
 * Searches Cifra Club for songs and lists an artist's songs, returning SearchResult lists. search
 * tries several sources in turn: a pasted song URL, the site's suggestion endpoint, suggestion
 * queries built from the typed terms, and finally a hidden WebView that loads the home page and
 * scrapes its links. Each stage returns early once it has enough results. Results from every
 * source are keyed by songKey, the lowercased artist/song path, so duplicates collapse, and rank
 * then orders them against the query. normalize gives isRelevant, rank and inferDisplay one shared
 * accent-free, lowercase form of text.
 */
package br.com.lorvaren.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Busca no Cifra Club pela busca de sugestões do site e, quando necessário,
 * pela página pública inicial carregada em um WebView invisível, onde a
 * consulta é digitada no campo de pesquisa do próprio site.
 */
class CifraClubSearchProvider(
    private val context: Context,
    internal val client: HttpClient = HttpClient(),
) {
    /**
     * Returns at most limit results. For example, with limit 30 and 5 suggestion hits, the quick
     * return is skipped because the limit is above 15 and expansion runs. If ranking then yields
     * 15 or fewer results, and fewer than 30, the WebView search runs as well.
     */
    suspend fun search(query: String, limit: Int = 30): List<SearchResult> {
        val normalizedQuery = query.replace(Regex("\\s+"), " ").trim()
        // Whitespace is collapsed before the length check, so "  a " becomes "a" and throws.
        if (normalizedQuery.length < 2) throw PipelineException("A busca precisa ter pelo menos dois caracteres.")
        // A pasted Cifra Club link skips every network call; the title and artist come from the
        // URL slugs.
        if (CifraClubParser.isAllowedUrl(normalizedQuery)) {
            val normalizedUrl = CifraClubParser.normalizeUrl(normalizedQuery)
            val metadata = metadataFromUrl(normalizedUrl)
            return listOf(SearchResult(metadata.first, normalizedUrl, "Cifra Club", metadata.second))
        }

        // runCatching keeps this first failure so the end of the method can tell whether every
        // source failed.
        val suggestResults = runCatching { searchWithOfficialSuggest(normalizedQuery, limit) }
        val rapidResults = suggestResults.getOrDefault(emptyList())
        // Small limits accept the first non-empty suggestion answer without expansion or ranking.
        if (limit <= 15 && rapidResults.isNotEmpty()) {
            return rapidResults.take(limit)
        }

        // LinkedHashMap keeps first-seen order, and putIfAbsent makes the first source that finds
        // a song win.
        val collected = LinkedHashMap<String, SearchResult>()
        rapidResults.forEach { collected.putIfAbsent(songKey(it.url), it) }

        // A expansão abaixo consulta termos derivados do texto digitado e
        // mantém apenas resultados relevantes para a pesquisa.
        expandedSuggestQueries(normalizedQuery).forEach { expandedQuery ->
            if (expandedQuery.equals(normalizedQuery, ignoreCase = true)) return@forEach
            // Each derived query asks for up to 50 items, and a failed call counts as an empty
            // answer.
            val expanded = runCatching { searchWithOfficialSuggest(expandedQuery, 50) }.getOrDefault(emptyList())
            expanded.forEach { result ->
                if (isRelevant(normalizedQuery, result.title, result.artist)) {
                    collected.putIfAbsent(songKey(result.url), result)
                }
            }
        }

        // rank drops items that score zero, so some collected suggestions can disappear here.
        val expanded = rank(normalizedQuery, collected.values.toList())
        // With limit 10 and 12 ranked songs, 12 >= 10 returns here. With limit 30 and 20 songs, 20
        // > 15 also returns, without starting the WebView.
        if (expanded.size > 15 || expanded.size >= limit) {
            return expanded.take(limit)
        }

        // A WebView failure is recorded rather than thrown, so ranked suggestions can still be
        // returned.
        val uiSearch = runCatching { searchWithOfficialUi(normalizedQuery, limit) }
        val uiResults = uiSearch.getOrDefault(emptyList())
        // Suggestion entries come first in the concatenation, so they win over WebView rows that
        // share a songKey.
        val merged = LinkedHashMap<String, SearchResult>()
        (expanded + uiResults)
            .filter { isRelevant(normalizedQuery, it.title, it.artist) }
            .forEach { merged.putIfAbsent(songKey(it.url), it) }
        val ranked = rank(normalizedQuery, merged.values.toList()).take(limit)
        if (ranked.isNotEmpty()) {
            return ranked
        }

        // Throws only when both the first suggestion call and the WebView search failed. A single
        // failure, or no relevant match, gives an empty list.
        if (suggestResults.isFailure && uiSearch.isFailure) {
            throw PipelineException(
                "O Cifra Club falhou temporariamente durante a pesquisa. Tente novamente.",
                suggestResults.exceptionOrNull() ?: uiSearch.exceptionOrNull(),
            )
        }
        return emptyList()
    }

    /**
     * Lista as músicas da página pública do artista no Cifra Club. O slug do
     * artista vem da música de origem, quando informada, ou do nome do artista.
     */
    suspend fun browseArtist(
        artist: String,
        sourceSongUrl: String? = null,
        limit: Int = 750,
    ): List<SearchResult> = withContext(Dispatchers.IO) {
        // normalize yields a blank string for names with no letters or digits, such as "!!!", so
        // nothing is fetched.
        val cleanArtist = normalize(artist).ifBlank { return@withContext emptyList() }
        // The source song's key is used to leave that song out of its own artist listing.
        val sourceIdentity = sourceSongUrl?.let { songKey(it) }
        // The slug is the first path segment of the normalized source URL. Without one, the
        // normalized name is used with spaces replaced by hyphens, so "Cássia Eller" becomes
        // "cassia-eller".
        val artistSlug = sourceSongUrl
            ?.let { normalizeSongUrl(it) }
            ?.let { URI(it).path.split('/').firstOrNull { part -> part.isNotBlank() } }
            ?: cleanArtist.replace(' ', '-')
        // Any fetch error gives an empty list instead of an exception.
        val page = runCatching { client.get("https://www.cifraclub.com.br/$artistSlug/musicas.html").body }
            .getOrNull() ?: return@withContext emptyList()
        val listed = parseArtistCatalogPage(page, artistSlug, artist)
            .filter { sourceIdentity == null || songKey(it.url) != sourceIdentity }
        // With an empty query every item matches the prefix, substring and artist-substring
        // checks, so each scores at least 1550. The order then reduces to title, then artist.
        rank("", listed).take(limit)
    }

    /**
     * Group 2 of linkRegex is the song slug and group 3 is the inner HTML of the anchor.
     * Regex.escape makes slug characters match literally. The lazy match with DOT_MATCHES_ALL
     * stops at the first closing anchor, even across lines.
     */
    internal fun parseArtistCatalogPage(html: String, artistSlug: String, displayArtist: String): List<SearchResult> {
        val escapedSlug = Regex.escape(artistSlug)
        val linkRegex = Regex("""<a\b[^>]*href=["'](/""" + escapedSlug + """/([^/"'?#]+)/?)["'][^>]*>(.*?)</a>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        // When the anchor holds an element whose class contains primaryLabel, only that element's
        // text becomes the title; otherwise the whole anchor content is used.
        val labelRegex = Regex("""<[^>]*class=["'][^"']*primaryLabel[^"']*["'][^>]*>(.*?)</[^>]+>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val results = LinkedHashMap<String, SearchResult>()
        linkRegex.findAll(html).forEach { match ->
            val slug = match.groupValues[2].trim()
            // A slug made only of whitespace is skipped.
            if (slug.isBlank()) return@forEach
            val block = match.groupValues[3]
            val label = labelRegex.find(block)?.groupValues?.getOrNull(1) ?: block
            // A blank label falls back to the prettified slug, so "tempo-perdido" becomes "Tempo
            // Perdido".
            val title = label.htmlText().replace(Regex(""), "").trim().ifBlank { prettySlug(slug) }
            // normalizeSongUrl rejects reserved sections and musicas.html, so catalog links that
            // point to those are dropped.
            val url = normalizeSongUrl("https://www.cifraclub.com.br/$artistSlug/$slug/") ?: return@forEach
            // Only the first link per song is kept. The fourth field receives the caller's artist
            // name and the third is left empty.
            results.putIfAbsent(songKey(url), SearchResult(title, url, "", displayArtist))
        }
        return results.values.toList()
    }

    private fun String.htmlText(): String {
        // With flags 0, fromHtml strips tags and decodes entities; the whitespace left behind is
        // then collapsed to single spaces.
        return Html.fromHtml(this, 0).toString().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * For "Cassia Eller ao vivo", the terms of three or more letters are cassia, eller and vivo.
     * The queries are the original, "cassia eller vivo", "vivo eller cassia", each single term,
     * "cassia eller" and "eller vivo", eight in all. linkedSetOf drops repeats and keeps insertion
     * order.
     */
    private fun expandedSuggestQueries(query: String): List<String> {
        val terms = normalize(query).split(' ').filter { it.length >= 3 }.distinct()
        val queries = linkedSetOf(query.trim())
        if (terms.isNotEmpty()) {
            queries += terms.joinToString(" ")
            if (terms.size > 1) {
                // Alterna a ordem para recuperar variantes como "Cassia Eller" e
                // "Eller Cassia", sem criar combinações ilimitadas.
                queries += terms.reversed().joinToString(" ")
            }
            terms.forEach { queries += it }
            for (index in 0 until terms.lastIndex) {
                queries += terms[index] + " " + terms[index + 1]
            }
        }
        // The cap of 10 bounds the number of suggestion requests one search can make.
        return queries.take(10)
    }

    /**
     * Tries each base URL up to twice, waiting 450 ms after a first failure. The first response
     * that parses as a JSON array is returned at once, even if it is empty. If every attempt
     * fails, it throws with the last error attached.
     */
    internal suspend fun searchWithOfficialSuggest(query: String, limit: Int): List<SearchResult> = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(query, "UTF-8")
        // Queries that isInstrumentalQuery accepts switch both the endpoint name and the value
        // placed in the path.
        val name = if (CifraClubApiConfig.isInstrumentalQuery(query)) "searchWithOnlyInstruments" else "search"
        val limited = if (CifraClubApiConfig.isInstrumentalQuery(query)) "2" else "1"
        var failure: Throwable? = null
        CifraClubApiConfig.SEARCH_BASE_URLS.forEach { base ->
            repeat(2) { attempt ->
                try {
                    // URLEncoder uses form encoding, so spaces in the query become '+'.
                    val url = "$base/$name/ac/$encoded/$limited/false/"
                    val json = JSONArray(client.get(url).body)
                    return@withContext (0 until json.length()).mapNotNull { index ->
                        val item = json.optJSONObject(index) ?: return@mapNotNull null
                        val title = item.optString("name_music")
                        val artist = item.optString("name_artist")
                        // Query strings and surrounding slashes are stripped before the canonical
                        // song URL is built. Items with any blank field are skipped.
                        val path = item.optString("path_artist").substringBefore('?').trim('/')
                        val slug = item.optString("name_music_slug").substringBefore('?').trim('/')
                        if (title.isBlank() || artist.isBlank() || path.isBlank() || slug.isBlank()) return@mapNotNull null
                        // The artist name fills both the third and the fourth field.
                        SearchResult(title, "https://www.cifraclub.com.br/$path/$slug/", artist, artist)
                    }.take(limit)
                } catch (exception: Throwable) {
                    failure = exception
                    // The pause happens only between the two attempts on the same base.
                    if (attempt == 0) delay(450)
                }
            }
        }
        throw PipelineException("Não foi possível consultar a busca oficial do Cifra Club. Tente novamente em instantes.", failure)
    }

    /**
     * Runs on the main thread, where the WebView is created and used. The method loads the home
     * page and hands control to OfficialUiWebViewClient, which gets both scripts, the shared flags
     * and counters, the result map and the continuation. Ref holders let the client, the
     * cancellation handler and the timeout runnable share that mutable state.
     */
    internal suspend fun searchWithOfficialUi(query: String, limit: Int): List<SearchResult> = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine<List<SearchResult>> { continuation ->
            val handler = Handler(Looper.getMainLooper())
            val webView = WebView(context.applicationContext)
            val finished = Ref.BooleanRef()
            val searchInserted = Ref.BooleanRef()
            val submittedSearch = Ref.BooleanRef()
            val attempts = Ref.IntRef()
            val stableChecks = Ref.IntRef()
            // Starts at -1, below any real link count.
            val previousCount = Ref.IntRef().apply { element = -1 }
            val results = LinkedHashMap<String, SearchResult>()
            // Picks the first input that is of type search, or whose placeholder or aria-label
            // matches the site's search wording. The script sets its value through the native
            // HTMLInputElement setter, then fires input, change and keyup events. It returns false
            // when no such input exists. JSONObject.quote embeds the query as a quoted, escaped
            // string literal.
            val searchScript = """
                (function(){
                  const q = ${JSONObject.quote(query)};
                  const inputs = Array.from(document.querySelectorAll('input'));
                  const input = inputs.find(i => {
                    const p = (i.getAttribute('placeholder') || '').toLowerCase();
                    const a = (i.getAttribute('aria-label') || '').toLowerCase();
                    return i.type === 'search' || p.includes('quer tocar') || a.includes('pesquisar') || a.includes('buscar');
                  });
                  if (!input) return false;
                  input.focus();
                  const setter = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value')?.set;
                  if (setter) setter.call(input, q); else input.value = q;
                  try {
                    input.dispatchEvent(new InputEvent('input', {bubbles:true, inputType:'insertText', data:q}));
                  } catch(e) {
                    input.dispatchEvent(new Event('input', {bubbles:true}));
                  }
                  input.dispatchEvent(new Event('change', {bubbles:true}));
                  input.dispatchEvent(new KeyboardEvent('keyup', {bubbles:true, key:'a'}));
                  return true;
                })();
            """.trimIndent()
            // Collects song links from search overlays first, then from up to 8 ancestors of the
            // search input holding 2 to 180 links, then from the whole document. It keeps only
            // Cifra Club hosts with at least two path segments and a first segment outside the
            // reserved list (the same list as reservedPaths). Lyrics, sheet-music and catalog
            // pages are skipped. Each link becomes an artist/song base URL, is deduplicated, and
            // is paired with its anchor text and the text of its closest container. At most 450
            // rows are returned as JSON.
            val domScript = """
(function(){
  const reserved = new Set([
    'letra','academy','blog','dicionario-de-acordes','assine','forum','listas',
    'explorar','estilos','enviar-cifra','30anos','videos','afinador','metronomo',
    'aprenda','suporte','login','cadastro','search'
  ]);
  const inputs = Array.from(document.querySelectorAll('input'));
  const input = inputs.find(i => {
    const p = (i.getAttribute('placeholder') || '').toLowerCase();
    const a = (i.getAttribute('aria-label') || '').toLowerCase();
    return i.type === 'search' || p.includes('quer tocar') || a.includes('pesquisar') || a.includes('buscar');
  });

  // Quando a busca abre um painel/listbox, priorizamos esse painel para
  // não confundir resultados com as músicas em alta da página inicial.
  const overlayScopes = Array.from(document.querySelectorAll(
    '[role="listbox"], [role="dialog"], [aria-label*="busca" i], [aria-label*="pesquisa" i]'
  )).filter(e => e.querySelectorAll && e.querySelectorAll('a[href]').length > 0);

  // A interface do Cifra Club muda entre home, sugestões e resultados.
  // Priorizamos painéis de busca, mas também examinamos ancestrais e o documento.
  let roots = overlayScopes.slice();
  if (input) {
    let n = input.parentElement;
    for (let i=0; i<8 && n; i++, n=n.parentElement) {
      const count = n.querySelectorAll ? n.querySelectorAll('a[href]').length : 0;
      if (count >= 2 && count <= 180) roots.push(n);
    }
  }
  roots.push(document);
  roots = Array.from(new Set(roots));
  const seen = new Set();
  const rows = [];

  for (const root of roots) {
    for (const a of root.querySelectorAll('a[href]')) {
      try {
        const u = new URL(a.href, location.href);
        if (!(u.hostname === 'www.cifraclub.com.br' || u.hostname === 'cifraclub.com.br')) continue;
        const p = u.pathname.split('/').filter(Boolean);
        if (p.length < 2 || reserved.has(p[0])) continue;
        if (p[2] === 'letra' || p[2] === 'partituras' || p[1] === 'musicas.html') continue;
        const base = 'https://www.cifraclub.com.br/' + p[0] + '/' + p[1] + '/';
        if (seen.has(base)) continue;
        seen.add(base);
        const text = (a.innerText || a.textContent || '').replace(/\\s+/g,' ').trim();
        const parent = (a.closest('li,article,section,tr,[role="option"],div')?.innerText || '').replace(/\\s+/g,' ').trim();
        rows.push({url:base,text:text,context:parent});
      } catch(e) {}
    }
  }
  return JSON.stringify(rows.slice(0,450));
})();
""".trimIndent()

            // Both injected scripts need JavaScript enabled.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // Appends the app's marker to the WebView's default user agent.
            webView.settings.userAgentString = webView.settings.userAgentString + " LorvaRen/0.26"
            webView.webViewClient = OfficialUiWebViewClient(
                handler, finished, webView, searchScript, searchInserted, attempts, submittedSearch, domScript,
                results, previousCount, stableChecks, limit, this@withContext, this@CifraClubSearchProvider, query, continuation,
            )

            // On coroutine cancellation, ErrorFinishHandler receives the same state, the
            // continuation and the WebView.
            continuation.invokeOnCancellation(
                ErrorFinishHandler(handler, results, finished, this@withContext, continuation, this@CifraClubSearchProvider, query, limit, webView),
            )
            webView.loadUrl("https://www.cifraclub.com.br/")
            // After 18,000 ms, FinishIfPendingRunnable is posted with the same finished flag and
            // result map.
            handler.postDelayed(
                FinishIfPendingRunnable(finished, results, handler, this@withContext, continuation, this@CifraClubSearchProvider, query, limit, webView),
                18_000L,
            )
        }
    }

    /**
     * Keeps distinct lines of 2 to 100 characters. The title is the first line containing the
     * fallback title, if it is at most 25 characters longer; the artist is the first line equal to
     * the fallback artist. Comparisons use normalize. For example, lines "Malandragem" and "Cássia
     * Eller" with fallbacks "Malandragem" and "cassia eller" give ("Malandragem", "Cássia Eller").
     */
    internal fun inferDisplay(fallbackTitle: String, fallbackArtist: String, anchorText: String, contextText: String): Pair<String, String> {
        val candidates = (anchorText + "\n" + contextText)
            .split('\n')
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.length in 2..100 }
            .distinct()
        val bestTitle = candidates.firstOrNull { normalize(it).contains(normalize(fallbackTitle)) }
            ?.takeIf { it.length <= fallbackTitle.length + 25 }
            ?: fallbackTitle
        val bestArtist = candidates.firstOrNull { normalize(it) == normalize(fallbackArtist) }
            ?: fallbackArtist
        return bestTitle to bestArtist
    }

    /**
     * Scores are additive. For query "garota" and title "Garota de Ipanema", the prefix match adds
     * 700, the substring match 550 and the term match 90, for 1340. distinctBy keeps the first
     * item per song. Ties sort by title, then artist, ignoring case.
     */
    internal fun rank(query: String, items: List<SearchResult>): List<SearchResult> {
        val normalizedQuery = normalize(query)
        val queryTerms = normalizedQuery.split(' ').filter { it.length >= 2 }
        return items
            .distinctBy { songKey(it.url) }
            .map { item ->
                val title = normalize(item.title)
                val artist = normalize(item.artist)
                var score = 0
                if (title == normalizedQuery) score += 1000
                if (title.startsWith(normalizedQuery)) score += 700
                if (title.contains(normalizedQuery)) score += 550
                if (artist == normalizedQuery) score += 450
                if (artist.contains(normalizedQuery)) score += 300
                queryTerms.forEach { term ->
                    if (title.contains(term)) score += 90
                    if (artist.contains(term)) score += 35
                }
                item to score
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<SearchResult, Int>> { it.second }
                .thenBy { it.first.title.lowercase(Locale.ROOT) }
                .thenBy { it.first.artist.lowercase(Locale.ROOT) })
            .map { it.first }
    }

    internal fun normalizeSongUrl(raw: String): String? {
        val absolute = when {
            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> "https://www.cifraclub.com.br$raw"
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> return null
        }
        return runCatching {
            val uri = URI(absolute)
            val host = uri.host?.lowercase(Locale.ROOT)
            // runCatching is inline, so these returns exit normalizeSongUrl directly; URI parse
            // errors become null through getOrNull.
            if (host !in setOf("cifraclub.com.br", "www.cifraclub.com.br")) return null
            val parts = uri.path.split('/').mapNotNull { it.takeIf { value -> value.isNotBlank() } }
            if (parts.size < 2 || parts[0] in reservedPaths) return null
            if (parts.getOrNull(2).equals("letra", true)) return null
            if (parts.getOrNull(2).equals("partituras", true)) return null
            if (parts.getOrNull(1).equals("musicas.html", true)) return null
            "https://www.cifraclub.com.br/${parts[0]}/${parts[1]}/"
        }.getOrNull()
    }

    internal fun metadataFromUrl(url: String): Pair<String, String> {
        val parts = URI(url).path.split('/').filter { it.isNotBlank() }
        return prettySlug(parts.getOrNull(1).orEmpty()) to prettySlug(parts.getOrNull(0).orEmpty())
    }

    /**
     * http or https, with or without www, and with or without a trailing slash all map to
     * "legiao-urbana/tempo-perdido". An unparsable URL falls back to the whole string, lowercased.
     */
    internal fun songKey(url: String): String = runCatching {
        URI(url).path.split('/').filter { it.isNotBlank() }.take(2).joinToString("/").lowercase(Locale.ROOT)
    }.getOrDefault(url.lowercase(Locale.ROOT))

    /**
     * Query "perdido legiao 1986" against "Tempo Perdido Legião Urbana" is not a whole match, but
     * two terms match, which is enough. A query with no term of two or more characters is relevant
     * only as a whole substring.
     */
    internal fun isRelevant(query: String, title: String, artist: String): Boolean {
        val normalizedQuery = normalize(query)
        val normalizedValue = normalize("$title $artist")
        val terms = normalizedQuery.split(' ').filter { it.length >= 2 }
        if (normalizedValue.contains(normalizedQuery)) return true
        val matching = terms.count { normalizedValue.contains(it) }
        return matching >= if (terms.size <= 1) 1 else 2
    }

    /**
     * Applies the same whole-or-terms rule as isRelevant to a single piece of text.
     */
    internal fun containsQuery(query: String, text: String): Boolean {
        val normalizedQuery = normalize(query)
        val normalizedText = normalize(text)
        val terms = normalizedQuery.split(' ').filter { it.length >= 2 }
        if (normalizedText.contains(normalizedQuery)) return true
        val matching = terms.count { normalizedText.contains(it) }
        return matching >= if (terms.size <= 1) 1 else 2
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents, so "Cássia  Eller!"
     * becomes "cassia eller". Any run of characters outside a-z and 0-9 becomes a single space.
     */
    internal fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /**
     * "tempo-perdido" becomes "Tempo Perdido"; an empty slug, or one made only of hyphens, becomes
     * "Cifra".
     */
    internal fun prettySlug(slug: String): String = slug.replace('-', ' ')
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { part -> part.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }
        .ifBlank { "Cifra" }

    companion object {
        /**
         * First path segments of site sections that are not artists; normalizeSongUrl rejects URLs
         * that start with any of them.
         */
        private val reservedPaths = setOf(
            "letra", "academy", "blog", "dicionario-de-acordes", "assine", "forum", "listas", "explorar",
            "estilos", "enviar-cifra", "30anos", "videos", "afinador",
            "metronomo", "aprenda", "suporte", "login", "cadastro", "search",
        )
    }
}
