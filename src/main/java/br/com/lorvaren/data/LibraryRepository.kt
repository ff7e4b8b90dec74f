/*
 * Stores per-song metadata keyed by URL, favorite artists and named repertoires of songs in a
 * local SQLite database whose schema is built in onCreate. touchSong is the shared step that makes
 * sure a song_meta row exists and refreshes its title and artist; recordOpened, setSongFavorite
 * and addToRepertoire call it before writing. The zoom, scroll, tone and local-edit setters only
 * run UPDATE statements, so they change nothing for a URL that has never been touched. List reads
 * map rows to SearchResult objects tagged with a fixed label naming where they came from.
 */
package br.com.lorvaren.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LibraryRepository(context: Context) : SQLiteOpenHelper(context, "sola_library.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE song_meta (
            url TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', artist TEXT NOT NULL DEFAULT '',
            favorite INTEGER NOT NULL DEFAULT 0, zoom REAL NOT NULL DEFAULT 1.0,
            scroll_speed INTEGER NOT NULL DEFAULT 4,
            local_edit TEXT NOT NULL DEFAULT '', local_edit_tone TEXT NOT NULL DEFAULT '',
            last_tone TEXT NOT NULL DEFAULT '', last_instrument TEXT NOT NULL DEFAULT 'GUITAR',
            last_opened INTEGER NOT NULL DEFAULT 0,
            open_count INTEGER NOT NULL DEFAULT 0
        )""")
        db.execSQL("CREATE INDEX idx_song_meta_artist ON song_meta(artist)")
        db.execSQL("CREATE INDEX idx_song_meta_recent ON song_meta(last_opened DESC)")
        db.execSQL("CREATE TABLE favorite_artists (name TEXT PRIMARY KEY, added_at INTEGER NOT NULL)")
        db.execSQL("""CREATE TABLE repertoires (
            id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, created_at INTEGER NOT NULL
        )""")
        db.execSQL("""CREATE TABLE repertoire_songs (
            repertoire_id INTEGER NOT NULL, url TEXT NOT NULL, title TEXT NOT NULL,
            artist TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY(repertoire_id, url)
        )""")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Inserts the row with default settings only if the URL is new, then overwrites title and
     * artist on every call. When opened is true it also stamps last_opened and adds one to
     * open_count. For example, the first open inserts the row with count 0 and then raises it to
     * 1; the next open skips the insert and raises the count to 2.
     */
    fun touchSong(
        title: String,
        artist: String,
        url: String,
        opened: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO song_meta(url,title,artist,last_opened,open_count) VALUES(?,?,?,?,0)",
            arrayOf(url, title, artist, if (opened) now else 0L),
        )
        writableDatabase.update(
            "song_meta",
            ContentValues().apply {
                put("title", title)
                put("artist", artist)
                if (opened) put("last_opened", now)
            },
            "url=?",
            arrayOf(url),
        )
        if (opened) writableDatabase.execSQL("UPDATE song_meta SET open_count=open_count+1 WHERE url=?", arrayOf(url))
    }

    /**
     * Opening a song always counts as a visit, so it goes through touchSong with opened set to
     * true.
     */
    fun recordOpened(cifra: Cifra) = touchSong(cifra.title, cifra.artist, cifra.sourceUrl, opened = true)

    fun setSongFavorite(item: SearchResult, favorite: Boolean) {
        // Guarantees the row exists, so the following UPDATE always has a row to change.
        touchSong(item.title, item.artist, item.url)
        writableDatabase.execSQL(
            "UPDATE song_meta SET favorite=? WHERE url=?",
            arrayOf(if (favorite) 1 else 0, item.url),
        )
    }

    /**
     * A URL with no row reads as not favorite.
     */
    fun isSongFavorite(url: String): Boolean = readableDatabase.rawQuery(
        "SELECT favorite FROM song_meta WHERE url=?", arrayOf(url)
    ).use { it.moveToFirst() && it.getInt(0) == 1 }

    fun favoriteSongUrls(): Set<String> = readableDatabase.rawQuery(
        "SELECT url FROM song_meta WHERE favorite=1", null
    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    fun listFavoriteSongs(limit: Int = 200): List<SearchResult> = listSongs(
        "favorite=1", emptyArray(), "artist COLLATE NOCASE, title COLLATE NOCASE", limit,
    )
    fun listRecentSongs(limit: Int = 100): List<SearchResult> = listSongs(
        "last_opened>0", emptyArray(), "last_opened DESC", limit,
    )

    /**
     * The limit is forced to at least 1, so a limit of 0 or below returns a single row rather than
     * none. Columns are read as title, artist, url but passed to SearchResult in the order title,
     * url, label, artist.
     */
    private fun listSongs(
        where: String,
        args: Array<String>,
        order: String,
        limit: Int,
    ): List<SearchResult> = readableDatabase.query(
        "song_meta", arrayOf("title", "artist", "url"), where, args, null, null, order, limit.coerceAtLeast(1).toString(),
    ).use { c -> buildList {
        while (c.moveToNext()) add(SearchResult(c.getString(0), c.getString(2), "Minha biblioteca", c.getString(1)))
    } }

    fun setArtistFavorite(name: String, favorite: Boolean) {
        // Names are trimmed before storing or deleting; a name that is empty after trimming is
        // ignored.
        val clean = name.trim()
        if (clean.isBlank()) return
        if (favorite) writableDatabase.execSQL(
            "INSERT OR REPLACE INTO favorite_artists(name,added_at) VALUES(?,?)",
            arrayOf(clean, System.currentTimeMillis())
        ) else writableDatabase.delete("favorite_artists", "name=? COLLATE NOCASE", arrayOf(clean))
    }
    fun favoriteArtists(): List<String> = readableDatabase.rawQuery(
        "SELECT name FROM favorite_artists ORDER BY name COLLATE NOCASE", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    fun isArtistFavorite(name: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM favorite_artists WHERE name=? COLLATE NOCASE LIMIT 1", arrayOf(name)
    ).use { it.moveToFirst() }

    /**
     * When the URL has no row, the preference is built from the URL alone, leaving every other
     * field to the SongPreference defaults.
     */
    fun preferences(url: String): SongPreference = readableDatabase.rawQuery(
        "SELECT zoom,scroll_speed,local_edit,local_edit_tone,last_tone,last_instrument FROM song_meta WHERE url=?",
        arrayOf(url),
    ).use { c -> if (!c.moveToFirst()) SongPreference(url) else SongPreference(url, c.getFloat(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)) }
    /**
     * Zoom is clamped to the range 0.72 to 1.9, so for example 2.5 is stored as 1.9.
     */
    fun updateZoom(url: String, zoom: Float) = writableDatabase.execSQL("UPDATE song_meta SET zoom=? WHERE url=?", arrayOf(zoom.coerceIn(0.72f, 1.9f), url))
    /**
     * The speed index is clamped to 0 through 7.
     */
    fun updateScrollSpeed(url: String, index: Int) = writableDatabase.execSQL("UPDATE song_meta SET scroll_speed=? WHERE url=?", arrayOf(index.coerceIn(0, 7), url))
    fun updateLastToneAndInstrument(url: String, tone: String, instrument: String) = writableDatabase.execSQL("UPDATE song_meta SET last_tone=?, last_instrument=? WHERE url=?", arrayOf(tone, instrument, url))
    fun saveLocalEdit(url: String, content: String, tone: String) = writableDatabase.execSQL("UPDATE song_meta SET local_edit=?, local_edit_tone=? WHERE url=?", arrayOf(content, tone, url))
    fun clearLocalEdit(url: String) = writableDatabase.execSQL("UPDATE song_meta SET local_edit='', local_edit_tone='' WHERE url=?", arrayOf(url))

    /**
     * Returns the new row id, or for a name that already exists, the id of a stored repertoire
     * whose name matches ignoring case. Returns -1 for a blank name or when no id can be found.
     */
    fun createRepertoire(name: String): Long {
        val clean = name.trim()
        if (clean.isBlank()) return -1L
        val inserted = writableDatabase.insertWithOnConflict(
            "repertoires", null,
            ContentValues().apply { put("name", clean); put("created_at", System.currentTimeMillis()) },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // A negative result means the insert was ignored because of a conflict, so the existing id
        // is looked up next.
        if (inserted >= 0L) return inserted
        return readableDatabase.rawQuery(
            "SELECT id FROM repertoires WHERE name=? COLLATE NOCASE LIMIT 1", arrayOf(clean)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else -1L }
    }
    /**
     * The LEFT JOIN keeps repertoires with no songs and gives them a count of 0. The newest
     * repertoires come first.
     */
    fun listRepertoires(): List<Repertoire> = readableDatabase.rawQuery(
        """SELECT r.id,r.name,COUNT(rs.url)
        FROM repertoires r LEFT JOIN repertoire_songs rs ON rs.repertoire_id=r.id
        GROUP BY r.id,r.name ORDER BY r.created_at DESC""", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(Repertoire(cursor.getLong(0), cursor.getString(1), cursor.getInt(2))) } }
    fun addToRepertoire(repertoireId: Long, item: SearchResult) {
        touchSong(item.title, item.artist, item.url)
        // The next position is one past the current highest, or 0 for an empty repertoire because
        // COALESCE turns the missing maximum into -1. Positions 0, 1 and 2 give 3.
        val next = readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(position),-1)+1 FROM repertoire_songs WHERE repertoire_id=?",
            arrayOf(repertoireId.toString())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // The key is the repertoire id plus the URL, so adding a song that is already there is
        // ignored and it keeps its old position.
        writableDatabase.insertWithOnConflict("repertoire_songs", null, ContentValues().apply {
            put("repertoire_id", repertoireId); put("url", item.url); put("title", item.title)
            put("artist", item.artist); put("position", next)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }
    fun removeFromRepertoire(repertoireId: Long, url: String) =
        writableDatabase.delete("repertoire_songs", "repertoire_id=? AND url=?", arrayOf(repertoireId.toString(), url))
    /**
     * Songs come back in the order they were added, going by the stored position.
     */
    fun songsInRepertoire(repertoireId: Long): List<SearchResult> = readableDatabase.query(
        "repertoire_songs", arrayOf("title", "artist", "url"),
        "repertoire_id=?", arrayOf(repertoireId.toString()), null, null, "position ASC"
    ).use { cursor -> buildList {
        while (cursor.moveToNext()) add(SearchResult(cursor.getString(0), cursor.getString(2), "Repertório", cursor.getString(1)))
    } }
    fun deleteRepertoire(repertoireId: Long) {
        // Both deletes run in one transaction: if either throws, endTransaction runs without
        // success being set, and the songs and the repertoire row stay as they were.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("repertoire_songs", "repertoire_id=?", arrayOf(repertoireId.toString()))
            writableDatabase.delete("repertoires", "id=?", arrayOf(repertoireId.toString()))
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
}
