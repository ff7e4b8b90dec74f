/*
 * Turns a Cifra Club chord page's HTML into a Cifra record using regular expressions. parse takes
 * the chord text from the pre element marked data-chord-content. It reads title and artist from
 * JSON-LD, falling back to headings and then the URL path, and reads key and capo from buttons
 * found by their data-anchor. Every URL passes through the companion's normalizeUrl, which rejects
 * other hosts and rewrites paths to one https www form, so version URLs compare as plain strings.
 * extractVersions collects links to the same song, keyed by normalized URL, then sorts and
 * relabels them.
 */
package br.com.lorvaren.data

import java.net.URI
import java.security.MessageDigest

class CifraClubParser {
    fun parse(pageHtml: String, sourceUrl: String): Cifra {
        // Normalizing first makes an off-domain URL fail with PipelineException before any HTML is
        // examined.
        val normalizedUrl = normalizeUrl(sourceUrl)
        // The non-greedy capture takes only the first matching pre block, and the attribute's
        // value is optional; no match yields an empty body.
        val body = Regex(
            "<pre[^>]*data-chord-content(?:\\s*=\\s*['\"][^'\"]*['\"])?[^>]*>(.*?)</pre>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(pageHtml)?.groupValues?.get(1).orEmpty()
        val content = normalizeContent(htmlFragmentToText(body))
        if (content.isBlank()) {
            // With no chord text, a canonical link ending in /partituras or the phrase
            // "(partituras para" marks sheet-music pages, which get their own message.
            val isSheetPage = pageHtml.contains(Regex("<link[^>]+rel=['\"]canonical['\"][^>]+href=['\"][^'\"]*/partituras/?['\"]", RegexOption.IGNORE_CASE)) ||
                pageHtml.contains("(partituras para", ignoreCase = true)
            if (isSheetPage) {
                throw PipelineException("Este resultado é uma partitura, não uma cifra. Escolha uma versão de cifra nos resultados.")
            }
            throw PipelineException("A página não contém uma cifra reconhecível.")
        }
        val fromJson = extractJsonLdMetadata(pageHtml)
        // Title order is JSON-LD, then the first h1, then the second path segment title-cased,
        // e.g. /artista/minha-musica/ gives "Minha Musica".
        val title = fromJson.first.ifBlank { extractHeading(pageHtml, "h1") }
            .ifBlank { urlPart(normalizedUrl, 1, "Sem título") }
        val artist = sanitizeArtist(fromJson.second.ifBlank { extractArtistHeading(pageHtml) }, normalizedUrl)
        val toneText = buttonValue(pageHtml, "--chord-tone")
        // Takes the first key-like token, e.g. "Tom: Am" gives "Am"; the lookahead rejects a
        // letter followed by a word character or #.
        val tone = Regex("""\b[A-G][#b]?m?(?![\w#])""", RegexOption.IGNORE_CASE)
            .find(toneText)?.value.orEmpty()
        val shapeTone = Regex("""forma dos acordes no tom de\s+([A-G][#b]?m?)""", RegexOption.IGNORE_CASE)
            .find(toneText)?.groupValues?.get(1).orEmpty()
        val capoText = buttonValue(pageHtml, "--chord-capo")
        // First digit run of the capo text, e.g. "3ª casa" gives 3; no digits or no button gives
        // 0.
        val capo = Regex("""\d+""")
            .find(capoText)?.value?.toIntOrNull() ?: 0
        val versions = extractVersions(pageHtml, normalizedUrl)
        // Prefers the label collected from the page's links; otherwise derives one from the URL's
        // last segment.
        val currentVersion = versions.firstOrNull { it.url == normalizedUrl }?.label ?: versionFromUrl(normalizedUrl)
        return Cifra(title, artist, normalizedUrl, content, normalizeToneName(tone),
            toneText, normalizeToneName(shapeTone), capo, capoText,
            currentVersion, versions, sha256(content))
    }

    internal fun extractVersions(html: String, sourceUrl: String): List<CifraVersion> {
        val normalizedSourceUrl = normalizeUrl(sourceUrl)
        val sourceParts = URI(normalizedSourceUrl).path.split('/').filter(String::isNotBlank)
        // A path with fewer than artist and song segments cannot be matched against links, so the
        // source alone is returned as Principal.
        if (sourceParts.size < 2) return listOf(CifraVersion("Principal", normalizedSourceUrl))
        val artist = sourceParts[0]
        val song = sourceParts[1]
        val baseUrl = "https://www.cifraclub.com.br/$artist/$song/"
        val versions = linkedMapOf<String, CifraVersion>()
        // The base URL goes in first, and addVersion uses putIfAbsent, so the first label stored
        // for a URL wins and the base is always "Principal".
        addVersion(artist, song, baseUrl, versions, baseUrl, "Principal")
        Regex("""<a\b[^>]*href=["']([^"']+)["'][^>]*>(.*?)</a>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(html).forEach { match ->
                val candidate = decodeHtmlEntities(match.groupValues[1]).let {
                    // Protocol-relative hrefs get https, root-relative ones get the site host, and
                    // other relative forms such as "#" or "versao-2.html" are skipped.
                    when {
                        it.startsWith("//") -> "https:$it"
                        it.startsWith("/") -> "https://www.cifraclub.com.br$it"
                        else -> if (it.startsWith("http://") || it.startsWith("https://")) it else return@forEach
                    }
                }
                addVersion(artist, song, baseUrl, versions, candidate, match.groupValues[2])
            }
        // Added last so the current page is listed even when nothing links to it, without
        // replacing a label taken from link text.
        addVersion(artist, song, baseUrl, versions, normalizedSourceUrl, versionFromUrl(normalizedSourceUrl))
        // Order is Principal, Simplificada, then labels compared as strings, so "Versao 10" sorts
        // before "Versao 2".
        val ordered = versions.values.sortedWith(compareBy<CifraVersion> {
            when (it.label.lowercase()) {
                "principal" -> 0
                "simplificada" -> 1
                else -> 2
            }
        }.thenBy(CifraVersion::label))
        // Versions still carrying their URL-derived label get sequential numbers starting at 2.
        var alternative = 2
        return ordered.map { version ->
            val parts = URI(version.url).path.split('/').filter(String::isNotBlank)
            val slug = parts.getOrNull(2)?.replace(Regex("\\.html$", RegexOption.IGNORE_CASE), "").orEmpty()
            val isSimplified = slug.equals("simplificada", true)
            val fallback = versionFromUrl(version.url)
            // Only a three-segment versao-N page whose label still equals the URL-derived one is
            // renumbered, e.g. a lone versao-7.html becomes "Versão 2".
            if (!isSimplified && parts.size == 3 && Regex("""versao-\d+""", RegexOption.IGNORE_CASE).matches(slug) && version.label.equals(fallback, true)) {
                CifraVersion("Versão ${alternative++}", version.url)
            } else version
        }
    }

    private fun addVersion(
        artist: String, song: String, baseUrl: String,
        versions: MutableMap<String, CifraVersion>, candidateUrl: String, linkText: String
    ) {
        // normalizeUrl throws for foreign hosts, and URI can throw on bad syntax; either way the
        // candidate is dropped.
        val url = runCatching { normalizeUrl(candidateUrl) }.getOrNull() ?: return
        val parts = URI(url).path.split('/').filter(String::isNotBlank)
        // Keeps only the same artist and song, excludes letra pages and deeper paths, and requires
        // an .html third segment, so /artista/musica/videos/ is dropped.
        if (parts.size < 2 || parts[0] != artist || parts[1] != song) return
        if (parts.getOrNull(2)?.equals("letra", true) == true) return
        if (parts.size > 3) return
        if (parts.size == 3 && !parts[2].endsWith(".html", true)) return
        val label = if (url == baseUrl) "Principal"
        else if (parts.getOrNull(2)?.equals("simplificada.html", true) == true) "Simplificada"
        else cleanInline(htmlFragmentToText(linkText)).takeIf {
            // Link text is used only if it mentions versão, simplificada or principal; a trailing
            // "opções" is removed and the result is capped at 40 characters.
            it.matches(Regex("(?i).*(vers[aã]o|simplificada|principal).*"))
        }?.replace(Regex("(?i)\\s*opções?\\s*$"), "")?.trim()?.take(40) ?: versionFromUrl(url)
        versions.putIfAbsent(url, CifraVersion(label.ifBlank { versionFromUrl(url) }, url))
    }

    /**
     * Returns immediately on the first MusicComposition block with a non-blank title. Otherwise
     * title and artist are each the first non-blank value seen in the other blocks, so they may
     * come from different scripts.
     */
    private fun extractJsonLdMetadata(html: String): Pair<String, String> {
        var fallbackTitle = ""
        var fallbackArtist = ""
        Regex("<script[^>]*type=['\"]application/ld\\+json['\"][^>]*>(.*?)</script>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(html).forEach { script ->
            val json = script.groupValues[1]
            val isComposition = json.contains("\"MusicComposition\"", ignoreCase = true)
            val isRecording = json.contains("\"MusicRecording\"", ignoreCase = true)
            if (!isComposition && !isRecording) return@forEach
            // Takes the first "name" key anywhere in the block; the pattern allows escaped
            // characters inside the string.
            val title = Regex("\"name\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .find(json)?.groupValues?.get(1)?.let(::decodeJsonString).orEmpty()
            // The byArtist capture stops at the first closing brace and composer at the first
            // closing bracket; byArtist's name is preferred when both give one.
            val byArtist = Regex("\"byArtist\"\\s*:\\s*\\{(.*?)\\}",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(json)?.groupValues?.get(1).orEmpty()
            val composer = Regex("\"composer\"\\s*:\\s*\\[(.*?)\\]",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(json)?.groupValues?.get(1).orEmpty()
            val artist = listOf(byArtist, composer).asSequence()
                .mapNotNull { block ->
                    Regex("\"name\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                        .find(block)?.groupValues?.get(1)?.let(::decodeJsonString)
                        ?.let(::cleanInline)?.takeIf(String::isNotBlank)
                }.firstOrNull().orEmpty()
            val cleanTitle = cleanInline(title).let {
                // Strips a leading "Artist - " prefix, e.g. "Banda X – Canção" with artist "Banda
                // X" becomes "Canção"; the artist is regex-escaped first.
                if (artist.isNotBlank()) it.replace(Regex("^" + Regex.escape(artist) + "\\s*[-–:]\\s*", RegexOption.IGNORE_CASE), "").trim()
                else it
            }
            if (isComposition && cleanTitle.isNotBlank()) return cleanTitle to artist
            if (fallbackTitle.isBlank() && cleanTitle.isNotBlank()) fallbackTitle = cleanTitle
            if (fallbackArtist.isBlank() && artist.isNotBlank()) fallbackArtist = artist
        }
        return fallbackTitle to fallbackArtist
    }

    private fun extractArtistHeading(html: String): String {
        // Returns the first non-blank h2 text that is not a site navigation label, or empty.
        return Regex("<h2[^>]*>(.*?)</h2>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(html).asSequence()
            .map { cleanInline(htmlFragmentToText(it.groupValues[1])) }
            .firstOrNull { it.isNotBlank() && !isNavigationLabel(it) }.orEmpty()
    }

    private fun sanitizeArtist(candidate: String, url: String): String {
        val cleaned = cleanInline(candidate)
        // A blank or navigation-like name falls back to the first path segment title-cased.
        return cleaned.takeIf { it.isNotBlank() && !isNavigationLabel(it) } ?: urlPart(url, 0, "Artista desconhecido")
    }

    private fun isNavigationLabel(value: String): Boolean {
        // Folds only the listed accents before lowercase comparison, e.g. "Músicas" becomes
        // "musicas"; ç is left unchanged.
        val normalized = value.lowercase().replace('á','a').replace('ã','a').replace('â','a')
            .replace('é','e').replace('ê','e').replace('í','i').replace('ó','o').replace('ô','o')
            .replace('õ','o').replace('ú','u').trim()
        return normalized == "menu principal" || normalized.startsWith("menu de vers") ||
            normalized == "todos artistas" || normalized == "musicas" ||
            normalized == "ferramentas" || normalized == "comunidade" ||
            normalized == "assinaturas" || normalized == "sobre o site" ||
            normalized == "baixe o aplicativo"
    }

    private fun decodeJsonString(value: String): String {
        val escapedQuote = "\\\""
        val escapedSlash = "\\/"
        return value
            .replace(escapedQuote, "\"")
            .replace(escapedSlash, "/")
            .replace("\\n", " ")
            .replace("\\r", " ")
            .replace("\\t", " ")
            .replace("\\\\", "\\")
            .replace(Regex("\\\\u([0-9a-fA-F]{4})")) { it.groupValues[1].toInt(16).toChar().toString() }
    }

    private fun extractHeading(html: String, tag: String) =
        Regex("<" + tag + "[^>]*>(.*?)</" + tag + ">", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)?.let(::htmlFragmentToText)?.let(::cleanInline).orEmpty()

    private fun buttonValue(html: String, anchor: String): String {
        // The anchor is escaped so it matches literally; the first button whose data-anchor equals
        // it exactly is used.
        val escapedAnchor = Regex.escape(anchor)
        return Regex("<button[^>]+data-anchor=['\"]$escapedAnchor['\"][^>]*>(.*?)</button>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)?.let(::htmlFragmentToText)?.let(::cleanInline).orEmpty()
    }

    private fun htmlFragmentToText(fragment: String): String {
        if (fragment.isBlank()) return ""
        // br and closing div tags become newlines so chord lines keep their layout; all other tags
        // are removed before entities are decoded, so decoded < and > are not taken for tags.
        return fragment
            .replace(Regex("<!--.*?-->", setOf(RegexOption.DOT_MATCHES_ALL)), "")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</div\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<div[^>]*>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<[^>]+>"), "")
            .let(::decodeHtmlEntities)
    }

    private fun decodeHtmlEntities(text: String): String {
        return text
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace(Regex("&#(\\d+);")) { match ->
                match.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) }
                    ?: match.value
            }
            .replace(Regex("&#[xX]([0-9a-fA-F]+);")) { match ->
                match.groupValues[1].toIntOrNull(16)?.let { String(Character.toChars(it)) }
                    ?: match.value
            }
    }

    /**
     * Trims line ends, unifies line breaks and turns non-breaking spaces into spaces. For example,
     * "A" followed by three blank lines and "B" keeps only two blank lines between them; trailing
     * blanks go in the final trim.
     */
    private fun normalizeContent(value: String): String {
        val lines = mutableListOf<String>()
        var blanks = 0
        // Runs of blank lines are capped at two; leading blank lines are dropped.
        value.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A0', ' ')
            .split('\n').forEach { line ->
                val normalized = line.trimEnd()
                if (normalized.isBlank()) {
                    blanks++
                    if (lines.isNotEmpty() && blanks <= 2) lines += ""
                } else {
                    blanks = 0
                    lines += normalized
                }
            }
        return lines.joinToString("\n").trim()
    }

    private fun cleanInline(value: String) = value.replace(Regex("\\s+"), " ").trim()

    private fun normalizeToneName(tone: String): String =
        if (tone.isBlank()) "" else tone.first().uppercaseChar().toString() + tone.drop(1)
    /**
     * Lowercase hex of 64 characters, taken over the normalized content so line-ending or
     * trailing-space differences do not change it.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Exact host match; subdomains other than www are rejected.
         */
        private val allowedHosts = setOf("cifraclub.com.br", "www.cifraclub.com.br")

        fun isAllowedUrl(url: String): Boolean = runCatching {
            // Input without a scheme is treated as https; parse errors or a missing host give
            // false.
            val parsed = URI(if ("://" in url) url else "https://$url")
            parsed.scheme.lowercase() in setOf("http", "https") &&
                parsed.host?.lowercase() in allowedHosts
        }.getOrDefault(false)

        fun normalizeUrl(url: String) =
            (if ("://" in url) url.trim() else "https://${url.trim()}").also {
                if (!isAllowedUrl(it)) throw PipelineException("A origem deve pertencer ao domínio cifraclub.com.br.")
            }.let { URI(it) }.let { it.path ?: "/" }.replace(Regex("/{2,}"), "/").let { path ->
                val cleanPath = if (path.endsWith(".html/", ignoreCase = true)) path.dropLast(1) else path
                "https://www.cifraclub.com.br" + if (cleanPath.endsWith("/") || cleanPath.endsWith(".html", ignoreCase = true)) cleanPath else "$cleanPath/"
            }

        /**
         * Title-cases one path segment by splitting on hyphens, returning the fallback when that
         * segment is absent.
         */
        private fun urlPart(url: String, index: Int, fallback: String): String = URI(url).path.split('/')
            .filter(String::isNotBlank).getOrNull(index)?.replace('-', ' ')
            ?.split(' ')?.joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
            ?: fallback

        private fun versionFromUrl(url: String): String {
            // Uses the last segment, e.g. /artista/musica/versao-3.html gives "Versao 3"; pages
            // with fewer than three segments are "Principal".
            val parts = URI(url).path.split('/').filter(String::isNotBlank)
            if (parts.size < 3) return "Principal"
            val slug = parts.last().replace(Regex("\\.html$", RegexOption.IGNORE_CASE), "")
            if (slug.equals("simplificada", true)) return "Simplificada"
            return slug.replace('-', ' ').split(' ').joinToString(" ") { part ->
                part.replaceFirstChar { it.uppercase() }
            }.ifBlank { "Principal" }
        }
    }
}
