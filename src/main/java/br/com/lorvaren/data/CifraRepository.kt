/*
 * Stores song entries (title, artist, content, tone, capo, version, checksum) in one local SQLite
 * table, where the source URL is the unique key, and reads them back for search, listing and
 * lookup by URL. Each write and each read that returns an artist passes the name through
 * safeArtist. Each database open also rewrites stored artists that safeArtist would change, so
 * placeholder labels and blank names become a name taken from the URL path. upsert stamps
 * updated_at, and search and listAll sort on it descending, so the most recent saves come first.
 */
package br.com.lorvaren.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.net.URI

class CifraRepository(context: Context) : SQLiteOpenHelper(context, "cifras.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // source_url is UNIQUE, which is what lets upsert replace an existing entry for the same
        // URL instead of adding a second row.
        db.execSQL(
            """
            CREATE TABLE cifras (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                artist TEXT NOT NULL,
                source_url TEXT NOT NULL UNIQUE,
                content TEXT NOT NULL,
                tone TEXT NOT NULL DEFAULT '',
                tone_text TEXT NOT NULL DEFAULT '',
                shape_tone TEXT NOT NULL DEFAULT '',
                capo INTEGER NOT NULL DEFAULT 0,
                capo_text TEXT NOT NULL DEFAULT '',
                version TEXT NOT NULL DEFAULT 'Principal',
                checksum TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_cifras_title_artist ON cifras(title, artist)")
    }

    // Repairs stored artist names that do not pass safeArtist.
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Fixes are collected first and applied only after the cursor is closed, so no rows are
        // updated while they are still being read.
        val fixes = mutableListOf<Pair<Long, String>>()
        db.query("cifras", arrayOf("id", "artist", "source_url"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val artist = cursor.getString(1).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val safe = safeArtist(artist, url)
                // safeArtist also trims, so a name that differs only by surrounding spaces is
                // rewritten in its trimmed form.
                if (safe != artist && safe.isNotBlank()) fixes += id to safe
            }
        }
        fixes.forEach { (id, artist) ->
            val values = ContentValues().apply { put("artist", artist) }
            db.update("cifras", values, "id=?", arrayOf(id.toString()))
        }
    }

    /**
     * Saves one entry. On a source_url clash, SQLite's REPLACE deletes the old row and inserts a
     * new one, so the id changes and updated_at moves the entry to the top of the lists.
     */
    fun upsert(cifra: Cifra) {
        val values = ContentValues().apply {
            put("title", cifra.title)
            put("artist", safeArtist(cifra.artist, cifra.sourceUrl))
            put("source_url", cifra.sourceUrl)
            put("content", cifra.content)
            put("tone", cifra.tone)
            put("tone_text", cifra.toneText)
            put("shape_tone", cifra.shapeTone)
            put("capo", cifra.capo)
            put("capo_text", cifra.capoText)
            put("version", cifra.version)
            put("checksum", cifra.checksum)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("cifras", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Finds entries whose title or artist contains the query, newest first.
     */
    fun search(query: String, limit: Int = 20): List<SearchResult> {
        // Runs of whitespace collapse to one space, so "a   b " searches for "a b".
        val q = query.replace(Regex("""\s+"""), " ").trim()
        if (q.isBlank()) return emptyList()
        // With ESCAPE '\' in the WHERE clause, user % and _ match literally: "50%_x" becomes the
        // pattern "%50\%\_x%".
        val escaped = q.replace("%", "\\%").replace("_", "\\_")
        val like = "%$escaped%"
        val results = mutableListOf<SearchResult>()
        readableDatabase.query(
            "cifras",
            arrayOf("title", "artist", "source_url"),
            "title LIKE ? ESCAPE '\\' OR artist LIKE ? ESCAPE '\\'",
            arrayOf(like, like),
            null,
            null,
            "updated_at DESC",
            limit.coerceAtLeast(1).toString()
        ).use { cursor ->
            val titleIndex = cursor.getColumnIndexOrThrow("title")
            val artistIndex = cursor.getColumnIndexOrThrow("artist")
            val urlIndex = cursor.getColumnIndexOrThrow("source_url")
            while (cursor.moveToNext()) {
                val sourceUrl = cursor.getString(urlIndex).orEmpty()
                results += SearchResult(
                    title = cursor.getString(titleIndex).orEmpty(),
                    artist = safeArtist(cursor.getString(artistIndex).orEmpty(), sourceUrl),
                    url = sourceUrl,
                    snippet = "Salva no aparelho • Cifra Club"
                )
            }
        }
        return results
    }

    /**
     * Returns up to limit entries of any kind, newest first, with a fixed offline snippet.
     */
    fun listAll(limit: Int = 300): List<SearchResult> {
        val results = mutableListOf<SearchResult>()
        readableDatabase.query(
            "cifras",
            arrayOf("title", "artist", "source_url"),
            null,
            null,
            null,
            null,
            "updated_at DESC",
            limit.coerceAtLeast(1).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val sourceUrl: String = cursor.getString(2)
                results += SearchResult(cursor.getString(0), sourceUrl, "Offline • salva no aparelho", safeArtist(cursor.getString(1), sourceUrl))
            }
        }
        return results
    }

    /**
     * True when at least one row has exactly this source URL.
     */
    fun isCached(url: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM cifras WHERE source_url=? LIMIT 1", arrayOf(url)).use { it.moveToFirst() }

    /**
     * The early return exits getByUrl from inside use, which still closes the cursor. id and
     * updated_at are not read into the result.
     */
    fun getByUrl(url: String): Cifra? =
        readableDatabase.query("cifras", null, "source_url=?", arrayOf(url), null, null, null, "1").use { c ->
            if (!c.moveToFirst()) return null
            val sourceUrl = c.getString(c.getColumnIndexOrThrow("source_url"))
            Cifra(
                title = c.getString(c.getColumnIndexOrThrow("title")),
                artist = safeArtist(c.getString(c.getColumnIndexOrThrow("artist")), sourceUrl),
                sourceUrl = sourceUrl,
                content = c.getString(c.getColumnIndexOrThrow("content")),
                tone = c.getString(c.getColumnIndexOrThrow("tone")),
                toneText = c.getString(c.getColumnIndexOrThrow("tone_text")),
                shapeTone = c.getString(c.getColumnIndexOrThrow("shape_tone")),
                capo = c.getInt(c.getColumnIndexOrThrow("capo")),
                capoText = c.getString(c.getColumnIndexOrThrow("capo_text")),
                version = c.getString(c.getColumnIndexOrThrow("version")),
                checksum = c.getString(c.getColumnIndexOrThrow("checksum")),
            )
        }

    // Replaces navigation labels or blank names with an artist derived from the first URL path segment.
    private fun safeArtist(raw: String, sourceUrl: String): String {
        val value = raw.trim()
        // Labels that name page navigation instead of an artist are treated as missing.
        val invalid = value.equals("Menu principal", ignoreCase = true) ||
            value.startsWith("Menu de vers", ignoreCase = true) ||
            value.equals("Todos artistas", ignoreCase = true) ||
            value.equals("Músicas", ignoreCase = true)
        if (value.isNotBlank() && !invalid) return value
        return runCatching {
            // Takes the first non-empty path segment, turns hyphens into spaces and capitalises
            // each word. For example, "/joao-e-maria/song/" gives "Joao E Maria".
            URI(sourceUrl).path.split('/').filter { it.isNotBlank() }.firstOrNull().orEmpty()
                .replace('-', ' ').split(' ').filter { it.isNotBlank() }.joinToString(" ") { part ->
                    part.replaceFirstChar { c -> c.uppercase() }
                }
        }.getOrDefault("").ifBlank { "Artista desconhecido" }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
