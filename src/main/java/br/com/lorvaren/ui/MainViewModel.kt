/*
 * Holds the whole screen state for searching, opening and reading chord sheets in one StateFlow,
 * and every public method changes it through copy updates on _state. Searches, artist browsing,
 * song loading and voice capture each run in a coroutine kept in a Job field, so a new request of
 * the same kind cancels the one in flight and only the latest result lands. A loaded Cifra stays
 * untouched in selected, while shownContent and shownTone carry the transposed or edited view.
 * Tone changes go through ChordTransposer, and the chosen tone and instrument are written to the
 * library on the IO dispatcher. Reader and capture settings are clamped, kept in two
 * SharedPreferences files and read back into the first state.
 */
package br.com.lorvaren.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.lorvaren.audio.AudioKeyDetector
import br.com.lorvaren.data.Cifra
import br.com.lorvaren.data.CifraClubParser
import br.com.lorvaren.data.CifraClubSearchProvider
import br.com.lorvaren.data.CifraPipeline
import br.com.lorvaren.data.CifraRepository
import br.com.lorvaren.data.CifraVersion
import br.com.lorvaren.data.HttpClient
import br.com.lorvaren.data.LibraryRepository
import br.com.lorvaren.data.SearchResult
import br.com.lorvaren.music.ChordTransposer
import br.com.lorvaren.music.InstrumentMode
import br.com.lorvaren.music.VoiceMelodyKeyTracker
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val http = HttpClient()
    private val repository = CifraRepository(application)
    internal val library = LibraryRepository(application)
    /**
     * The pipeline is built from the HttpClient and CifraRepository held above. It and the library
     * are internal, so they are reachable from elsewhere in the module, and the preview tasks
     * receive this whole view model.
     */
    internal val pipeline = CifraPipeline(http, CifraClubParser(), CifraClubSearchProvider(application), repository)
    private val detector = AudioKeyDetector(application)

    private val _state = MutableStateFlow(
        run {
            // Stored values are clamped again on read, so an out-of-range preference cannot push
            // the state past the ranges the setters enforce. For example, a saved sensitivity of
            // 3.0 becomes 2.2 and a max of 40 seconds becomes 30. An unknown enum name makes
            // valueOf throw, and runCatching turns that into AUTO or HIGH.
            val capture = application.getSharedPreferences("sola_captor_capture", android.content.Context.MODE_PRIVATE)
            val reader = application.getSharedPreferences("sola_captor_reader", android.content.Context.MODE_PRIVATE)
            UiState(
                captureSensitivity = capture.getFloat("sensitivity", 1.0f).toDouble().coerceIn(0.65, 2.2),
                maxListeningSeconds = capture.getInt("max_seconds", 24).coerceIn(8, 30),
                audioSourceMode = runCatching { AudioKeyDetector.SourceMode.valueOf(capture.getString("source_mode", AudioKeyDetector.SourceMode.AUTO.name)!!) }.getOrDefault(AudioKeyDetector.SourceMode.AUTO),
                confidenceMode = runCatching { AudioKeyDetector.ConfidenceMode.valueOf(capture.getString("confidence_mode", AudioKeyDetector.ConfidenceMode.HIGH.name)!!) }.getOrDefault(AudioKeyDetector.ConfidenceMode.HIGH),
                contentZoom = reader.getFloat("global_zoom", 1.0f).coerceIn(0.72f, 1.90f),
                autoScrollSpeedIndex = reader.getInt("global_scroll_speed", 4).coerceIn(0, 7)
            )
        }
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var searchJob: Job? = null
    private var detectionJob: Job? = null
    private var loadJob: Job? = null
    /**
     * These hold the content and sounding tone captured when a voice capture starts.
     * applySuggestedTone transposes from them, so each suggestion is measured from the pre-capture
     * text rather than from a tone the capture already applied. Empty means there is no capture
     * base, and loadCifra clears both.
     */
    private var lastDetectionBaseContent = ""
    private var lastDetectionBaseTone = ""
    /**
     * These are the same preference files the initial state read. The setters write here with
     * apply(), which commits asynchronously.
     */
    private val capturePrefs = application.getSharedPreferences("sola_captor_capture", android.content.Context.MODE_PRIVATE)
    private val readerPrefs = application.getSharedPreferences("sola_captor_reader", android.content.Context.MODE_PRIVATE)

    /**
     * One detected tone as shown to the user. confidence is the latest value reported for it,
     * peakConfidence is the highest seen across merges, and appearances counts how many candidate
     * lists named it.
     */
    data class ToneSuggestion(
        val tone: String,
        val confidence: Double,
        val peakConfidence: Double,
        val appearances: Int
    )

    /**
     * Immutable snapshot published by state. queueIndex is -1 while no queue is open.
     * autoApplyEventId only grows, so each automatic tone application can be told apart even when
     * the tone repeats.
     */
    data class UiState(
        val query: String = "",
        val searchResults: List<SearchResult> = emptyList(),
        val searching: Boolean = false,
        val artistViewName: String = "",
        val artistViewResults: List<SearchResult> = emptyList(),
        val artistViewLoading: Boolean = false,
        val artistViewError: String = "",
        val opening: Boolean = false,
        val selected: Cifra? = null,
        val shownContent: String = "",
        val shownTone: String = "",
        val instrument: InstrumentMode = InstrumentMode.GUITAR,
        val listening: Boolean = false,
        val listeningSeconds: Double = 0.0,
        val candidateTone: String = "",
        val detectionConfidence: Double = 0.0,
        val toneSuggestions: List<ToneSuggestion> = emptyList(),
        val appliedTone: String = "",
        val activeCapo: Int = 0,
        val capoAppliedForCurrentSong: Boolean = false,
        val captureSensitivity: Double = 1.0,
        val maxListeningSeconds: Int = 24,
        val audioSourceMode: AudioKeyDetector.SourceMode = AudioKeyDetector.SourceMode.AUTO,
        val confidenceMode: AudioKeyDetector.ConfidenceMode = AudioKeyDetector.ConfidenceMode.HIGH,
        val contentZoom: Float = 1.0f,
        val autoScrollSpeedIndex: Int = 4,
        val hasLocalEdit: Boolean = false,
        val queue: List<SearchResult> = emptyList(),
        val queueIndex: Int = -1,
        val autoApplyEventId: Long = 0L,
        val autoApplyMessage: String = "",
        val notice: String = "",
        val error: String = ""
    )

    /**
     * Live search as the user types. Each call cancels the previous job, and the 360 ms delay
     * inside the new job acts as a debounce, so the network only runs after a pause. Queries under
     * two trimmed characters, such as "a" or " b ", just clear the results without searching.
     */
    fun setQuery(value: String) {
        searchJob?.cancel()
        val cleanQuery = value.trim()

        if (cleanQuery.length < 2) {
            _state.update {
                it.copy(
                    query = value,
                    searchResults = emptyList(),
                    searching = false,
                    error = "",
                    notice = ""
                )
            }
            return
        }

        _state.update {
            it.copy(
                query = value,
                searchResults = emptyList(),
                searching = true,
                error = "",
                notice = ""
            )
        }

        searchJob = viewModelScope.launch {
            runCatching {
                delay(360)

                // A quick 15-result pass fills the list first, with searching still true; a
                // 100-result pass then replaces it.
                val quick = pipeline.search(cleanQuery, 15)

                // Results are dropped if the query changed while the request ran. Because both
                // sides are trimmed, typing a trailing space does not discard them.
                if (state.value.query.trim() != cleanQuery) {
                    return@launch
                }

                _state.update {
                    it.copy(
                        searchResults = quick,
                        searching = true,
                        error = ""
                    )
                }

                val full = pipeline.search(cleanQuery, 100)

                if (state.value.query.trim() == cleanQuery) {
                    _state.update {
                        it.copy(
                            searchResults = full,
                            searching = false,
                            error = ""
                        )
                    }
                }
            }.getOrElse { error ->
                if (error is CancellationException) {
                    // Cancellation is rethrown so a superseded search neither clears searching nor
                    // writes an error over the newer one.
                    throw error
                }

                // An error is only shown when nothing from the quick pass is on screen. If the 15
                // results arrived and the full pass failed, the list stays and the error is blank.
                if (state.value.query.trim() == cleanQuery) {
                    _state.update {
                        it.copy(
                            searching = false,
                            error = if (it.searchResults.isEmpty()) {
                                error.message ?: "Falha na pesquisa do Cifra Club."
                            } else {
                                ""
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * sourceUrl is read before the update, while the saved tone is whatever shownTone holds when
     * the IO coroutine runs. Nothing is persisted when no song is open.
     */
    fun setInstrument(value: InstrumentMode) {
        val sourceUrl = state.value.selected?.sourceUrl
        _state.update { it.copy(instrument = value) }
        if (sourceUrl != null) viewModelScope.launch(Dispatchers.IO) { library.updateLastToneAndInstrument(sourceUrl, state.value.shownTone, value.name) }
    }

    fun setContentZoom(value: Float) {
        // Zoom is clamped to 0.72..1.90, so 2.5 is saved and shown as 1.90; the initial state
        // applies the same range on read.
        val normalized = value.coerceIn(0.72f, 1.90f)
        readerPrefs.edit().putFloat("global_zoom", normalized).apply()
        _state.update { it.copy(contentZoom = normalized) }
    }

    fun setAutoScrollSpeedIndex(value: Int) {
        // The speed index is kept in 0..7, the same range the initial state uses, with 4 as the
        // stored default.
        val normalized = value.coerceIn(0, 7)
        readerPrefs.edit().putInt("global_scroll_speed", normalized).apply()
        _state.update { it.copy(autoScrollSpeedIndex = normalized) }
    }

    fun setCaptureSensitivity(value: Double) {
        // Stored as a Float because SharedPreferences has no double type; on read it is widened
        // back to Double and clamped again.
        val normalized = value.coerceIn(0.65, 2.20)
        capturePrefs.edit().putFloat("sensitivity", normalized.toFloat()).apply()
        _state.update { it.copy(captureSensitivity = normalized) }
    }

    fun setMaxListeningSeconds(value: Int) {
        val normalized = value.coerceIn(8, 30)
        capturePrefs.edit().putInt("max_seconds", normalized).apply()
        _state.update { it.copy(maxListeningSeconds = normalized) }
    }

    fun setAudioSourceMode(value: AudioKeyDetector.SourceMode) {
        capturePrefs.edit().putString("source_mode", value.name).apply()
        _state.update { it.copy(audioSourceMode = value) }
    }

    fun setConfidenceMode(value: AudioKeyDetector.ConfidenceMode) {
        capturePrefs.edit().putString("confidence_mode", value.name).apply()
        _state.update { it.copy(confidenceMode = value) }
    }

    /**
     * After clearing the file, the next start reads the getter defaults, which match the values
     * set here, so memory and storage agree.
     */
    fun restoreCaptureDefaults() {
        capturePrefs.edit().clear().apply()
        _state.update {
            it.copy(
                captureSensitivity = 1.0,
                maxListeningSeconds = 24,
                audioSourceMode = AudioKeyDetector.SourceMode.AUTO,
                confidenceMode = AudioKeyDetector.ConfidenceMode.HIGH
            )
        }
    }

    /**
     * Transposes the song to a tone picked by hand, first cancelling any running capture so its
     * result cannot overwrite the choice. The base tone comes from, in order: the shown tone of a
     * local edit, the sheet's tone, or its shape tone moved by its capo. For example, no tone,
     * shape D and capo 2 gives the result of shiftTone("D", 2) as the base.
     */
    fun applyManualTone(targetTone: String) {
        val selected = state.value.selected ?: return
        detectionJob?.cancel()
        detectionJob = null

        val baseTone = when {
            state.value.hasLocalEdit && state.value.shownTone.isNotBlank() -> state.value.shownTone
            selected.tone.isNotBlank() -> selected.tone
            selected.shapeTone.isNotBlank() -> ChordTransposer.shiftTone(selected.shapeTone, selected.capo).orEmpty()
            else -> ""
        }
        val distance = ChordTransposer.semitoneDistance(baseTone, targetTone)
        // A blank base or an unknown distance leaves the content unchanged and only sets the
        // error.
        if (baseTone.isBlank() || distance == null) {
            _state.update { it.copy(error = "A cifra não informou um tom de origem seguro para a transposição manual.") }
            return
        }

        // A local edit is transposed from its own text under its shown tone. Otherwise the
        // original content is used, so repeated manual picks never stack distances on
        // already-transposed text.
        val sourceContent = if (state.value.hasLocalEdit) state.value.shownContent else selected.content
        val result = ChordTransposer.transposeBySemitones(sourceContent, distance, targetTone)
        _state.update {
            it.copy(
                shownContent = result.content,
                shownTone = result.targetTone,
                listening = false,
                candidateTone = "",
                detectionConfidence = 0.0,
                appliedTone = result.targetTone,
                error = ""
            )
        }
        // Persists the new tone with the instrument that is current when the coroutine runs.
        viewModelScope.launch(Dispatchers.IO) {
            library.updateLastToneAndInstrument(selected.sourceUrl, result.targetTone, state.value.instrument.name)
        }
    }

    /**
     * Re-voices the chords for a capo position while the song keeps sounding in the same key.
     * shownTone stays the sounding tone and only the chord shapes in shownContent change.
     */
    fun applyCapoSuggestion(capo: Int, shapeTone: String) {
        val currentState = state.value
        val selected = currentState.selected ?: return
        val soundingTone = currentState.shownTone.ifBlank {
            selected.tone.ifBlank {
                if (selected.shapeTone.isNotBlank()) ChordTransposer.shiftTone(selected.shapeTone, selected.capo).orEmpty() else ""
            }
        }
        if (soundingTone.isBlank()) {
            _state.update { it.copy(error = "Não foi possível determinar o tom real para aplicar o capotraste.") }
            return
        }

        // O shape com o capotraste precisa continuar soando no tom atual.
        val targetShape = ChordTransposer.shiftTone(shapeTone, capo)
        // Example: sounding G, capo 5 and shape D pass only if shiftTone("D", 5) has the same root
        // as G. Only roots are compared, so a minor or major suffix does not block the match.
        if (targetShape == null || ChordTransposer.rootOf(targetShape) != ChordTransposer.rootOf(soundingTone)) {
            _state.update { it.copy(error = "Esta combinação de capo e shape não corresponde ao tom atual.") }
            return
        }

        // The shapes currently on screen are the sounding tone moved down by the capo already
        // active, so chained suggestions transpose from what is shown rather than from the
        // original. Example: sounding G with capo 5 active gives previous shapes shiftTone("G",
        // -5); picking shape E then moves the text by the semitone distance between those two.
        val previousShape = ChordTransposer.shiftTone(soundingTone, -currentState.activeCapo)
            ?: selected.shapeTone.ifBlank { soundingTone }
        val distance = ChordTransposer.semitoneDistance(previousShape, shapeTone)
        if (distance == null) {
            _state.update { it.copy(error = "Não foi possível converter os acordes para este shape.") }
            return
        }

        val result = ChordTransposer.transposeBySemitones(currentState.shownContent, distance, shapeTone)
        // The root check above uses the raw capo value, while the state and the message show it
        // clamped to 0..12.
        val normalizedCapo = capo.coerceIn(0, 12)
        val message = if (normalizedCapo == 0) {
            "Sem capotraste • shapes em $shapeTone • continua soando em $soundingTone."
        } else {
            "Capotraste na ${normalizedCapo}ª casa • shapes em $shapeTone • continua soando em $soundingTone."
        }
        _state.update {
            it.copy(
                shownContent = result.content,
                shownTone = soundingTone,
                activeCapo = normalizedCapo,
                capoAppliedForCurrentSong = true,
                notice = message,
                error = ""
            )
        }
    }

    /**
     * Explicit search with no debounce and no staleness check, going straight to 100 results. It
     * shares searchJob with setQuery and the artist view, so any of them cancels the others.
     */
    fun search() {
        val currentQuery = state.value.query.trim()
        if (currentQuery.length < 2) {
            _state.update { it.copy(error = "Digite pelo menos dois caracteres.") }
            return
        }

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            runCatching {
                _state.update {
                    it.copy(searching = true, searchResults = emptyList(), error = "", notice = "")
                }
                val results = pipeline.search(currentQuery, 100)
                _state.update { it.copy(searching = false, searchResults = results, error = "") }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _state.update { it.copy(searching = false, error = error.message ?: "Falha na pesquisa do Cifra Club.") }
            }
        }
    }

    fun open(result: SearchResult) {
        loadCifra(result.url, displayArtistOverride = displayArtistFor(result))
    }

    /**
     * Bounds are checked before storing, so once set, queue and queueIndex point at a valid item.
     */
    fun openQueue(items: List<SearchResult>, index: Int) {
        if (items.isEmpty() || index !in items.indices) return
        _state.update { it.copy(queue = items, queueIndex = index) }
        val item = items[index]
        loadCifra(item.url, displayArtistOverride = displayArtistFor(item))
    }

    fun previousInQueue() {
        val current = state.value
        // Both -1 (no queue) and 0 fail the test, so nothing happens at the start of a queue.
        if (current.queueIndex > 0) openQueue(current.queue, current.queueIndex - 1)
    }

    fun nextInQueue() {
        val current = state.value
        // The range 0 until lastIndex stops one short of the end. For three items, indices 0 and 1
        // can advance, 2 cannot, and -1 never does.
        if (current.queueIndex in 0 until current.queue.lastIndex) openQueue(current.queue, current.queueIndex + 1)
    }

    /**
     * Opens the artist list, titling any artist whose normalized name contains "harpa" as "Harpa".
     * It reuses searchJob, so a new query or closing the view cancels the browse, and vice versa.
     * 750 is passed through to browseArtist.
     */
    fun openArtist(artist: String, sourceSongUrl: String? = null) {
        val cleanArtist = artist.trim()
        if (cleanArtist.isBlank()) return

        searchJob?.cancel()
        val displayName = if (normalizeArtist(cleanArtist).contains("harpa")) "Harpa" else cleanArtist
        _state.update {
            it.copy(
                artistViewName = displayName,
                artistViewResults = emptyList(),
                artistViewLoading = true,
                artistViewError = "",
                // The search this cancels can no longer clear its own flag.
                searching = false,
                error = "",
                notice = ""
            )
        }

        searchJob = viewModelScope.launch {
            runCatching {
                pipeline.browseArtist(cleanArtist, sourceSongUrl, 750)
            }.onSuccess { results ->
                _state.update {
                    it.copy(
                        artistViewName = displayName,
                        artistViewResults = results,
                        artistViewLoading = false,
                        artistViewError = if (results.isEmpty()) "Nenhuma cifra encontrada para este artista." else ""
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        artistViewLoading = false,
                        artistViewError = error.message ?: "Falha ao carregar o artista."
                    )
                }
            }
        }
    }

    /**
     * Cancelling first keeps a running browse from refilling the list after it is cleared.
     */
    fun closeArtist() {
        searchJob?.cancel()
        _state.update {
            it.copy(
                artistViewName = "",
                artistViewResults = emptyList(),
                artistViewLoading = false,
                artistViewError = ""
            )
        }
    }

    /**
     * Same as openArtist with no source song URL.
     */
    fun browseArtist(artist: String) {
        openArtist(artist)
    }

    /**
     * Returns "Harpa" when the artist normalizes to contain "harpa crista" or the URL has a
     * /harpa-crista/ segment. Otherwise it returns null, so loadCifra keeps the parsed artist.
     */
    private fun displayArtistFor(result: SearchResult): String? {
        val normalizedArtist = normalizeArtist(result.artist)
        val normalizedUrl = result.url.lowercase()
        val isHarpa = normalizedArtist.contains("harpa crista") || normalizedUrl.contains("/harpa-crista/")
        return if (isHarpa) "Harpa" else null
    }

    /**
     * NFD splits accented letters into a base letter plus marks, and the marks are dropped. Every
     * run of characters outside a-z0-9 then becomes one space, so "Harpa Cristã!" becomes "harpa
     * crista".
     */
    private fun normalizeArtist(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()

    /**
     * The progress notice is set before the IO work and replaced on success. On failure it is
     * cleared and the error is shown instead.
     */
    fun saveOffline(result: SearchResult) {
        viewModelScope.launch {
            _state.update { it.copy(notice = "Salvando ${result.title} para uso offline…", error = "") }
            runCatching {
                withContext(Dispatchers.IO) {
                    SaveOfflinePreviewTask(this@MainViewModel, result).run()
                }
            }.onSuccess {
                _state.update { it.copy(notice = "${result.title} salva para uso offline.") }
            }.onFailure { error ->
                _state.update { it.copy(notice = "", error = error.message ?: "Não foi possível salvar offline.") }
            }
        }
    }

    /**
     * Switches to another version of the open song, carrying over a tone the user applied so the
     * new version opens transposed to it. Reopening the same URL does nothing. Only a "Harpa"
     * display artist is carried over; any other keeps the new version's parsed artist.
     */
    fun openVersion(version: CifraVersion) {
        val currentUrl = state.value.selected?.sourceUrl ?: return
        if (currentUrl == version.url) return
        val previousApplied = state.value.appliedTone.takeIf { it.isNotBlank() }
        val currentArtist = state.value.selected?.artist?.takeIf { it.equals("Harpa", ignoreCase = true) }
        loadCifra(version.url, preserveAppliedTone = previousApplied, displayArtistOverride = currentArtist)
    }

    private fun loadCifra(
        url: String,
        preserveAppliedTone: String? = null,
        displayArtistOverride: String? = null
    ) {
        // Detection is cancelled first so a capture cannot transpose the new song using the old
        // song's base.
        detectionJob?.cancel()
        // A newer load cancels the one still running, so a slower earlier song cannot land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The bases are cleared when the job starts and again on success, so nothing left from
            // the previous song is used as a capture base.
            lastDetectionBaseContent = ""
            lastDetectionBaseTone = ""

            _state.update {
                it.copy(
                    opening = true,
                    error = "",
                    notice = "",
                    candidateTone = "",
                    detectionConfidence = 0.0,
                    toneSuggestions = emptyList(),
                    activeCapo = 0,
                    capoAppliedForCurrentSong = false,
                    autoApplyMessage = ""
                )
            }
            // The task runs on IO and yields a pair, destructured below into the Cifra and its
            // saved preference.
            runCatching {
                withContext(Dispatchers.IO) {
                    LoadCifraPreviewTask(this@MainViewModel, url).run()
                }
            }.onSuccess { (cifra, preference) ->
                val manualTransform = preserveAppliedTone?.let { targetTone ->
                    val originTone = cifra.tone.ifBlank {
                        if (cifra.shapeTone.isNotBlank()) ChordTransposer.shiftTone(cifra.shapeTone, cifra.capo).orEmpty() else ""
                    }
                    // The origin tone falls back to the shape tone moved by the capo, as in
                    // applyManualTone. If it is blank or the distance is unknown, the preserved
                    // tone is dropped and the version opens as it comes.
                    val distance = ChordTransposer.semitoneDistance(originTone, targetTone)
                    if (originTone.isBlank() || distance == null) null else ChordTransposer.transposeBySemitones(cifra.content, distance, targetTone)
                }
                // A non-blank local edit wins over every transposition, and its saved tone travels
                // with it.
                val saved = preference.localEdit?.takeIf { it.isNotBlank() }
                val savedTone = preference.localEditTone?.takeIf { it.isNotBlank() }
                // Sem edição local nem tom preservado, reaplica o último tom usado nesta cifra.
                val restored = if (saved == null && manualTransform == null && preference.lastTone.isNotBlank()) {
                    val originTone = cifra.tone.ifBlank {
                        if (cifra.shapeTone.isNotBlank()) ChordTransposer.shiftTone(cifra.shapeTone, cifra.capo).orEmpty() else ""
                    }
                    val distance = ChordTransposer.semitoneDistance(originTone, preference.lastTone)
                    // A distance of 0 means the last tone already equals the loaded tone, so no
                    // transform is built; restoreOriginal relies on this.
                    if (originTone.isBlank() || distance == null || distance == 0) null else ChordTransposer.transposeBySemitones(cifra.content, distance, preference.lastTone)
                } else null
                // An unknown or empty saved instrument name falls back to GUITAR.
                val restoredInstrument = runCatching { InstrumentMode.valueOf(preference.lastInstrument) }.getOrDefault(InstrumentMode.GUITAR)
                lastDetectionBaseContent = ""
                lastDetectionBaseTone = ""
                // Content and tone come from, in order: the local edit, the tone preserved by
                // openVersion, the restored last tone, then the original. Example: with no edit or
                // preserved tone, last tone A on a sheet in G moves the content from G to A, with
                // shownTone and appliedTone both A. activeCapo returns to the sheet's capo.
                // detectionConfidence is kept only when a preserved tone was applied.
                _state.update {
                    it.copy(
                        opening = false,
                        selected = if (displayArtistOverride.isNullOrBlank()) cifra else cifra.copy(artist = displayArtistOverride),
                        shownContent = saved ?: manualTransform?.content ?: restored?.content ?: cifra.content,
                        shownTone = savedTone ?: manualTransform?.targetTone ?: restored?.targetTone ?: cifra.tone.ifBlank { cifra.shapeTone },
                        instrument = restoredInstrument,
                        candidateTone = "",
                        detectionConfidence = if (manualTransform != null) it.detectionConfidence else 0.0,
                        toneSuggestions = emptyList(),
                        appliedTone = if (saved != null) savedTone.orEmpty() else manualTransform?.targetTone ?: restored?.targetTone.orEmpty(),
                        activeCapo = cifra.capo,
                        capoAppliedForCurrentSong = false,
                        hasLocalEdit = saved != null,
                        notice = if (saved != null) "Edição local carregada." else "",
                        error = ""
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown so a load replaced by a newer one leaves opening and
                // error to the newer job.
                _state.update { it.copy(opening = false, error = error.message ?: "Falha ao abrir a cifra.") }
            }
        }
    }


    /**
     * The tone is read before the update and saved with the text, so loadCifra can show the edit
     * under the tone it was written in.
     */
    fun saveLocalEdit(content: String) {
        val selected = state.value.selected ?: return
        val tone = state.value.shownTone
        _state.update { it.copy(shownContent = content, hasLocalEdit = true, notice = "Edição local salva.", error = "") }
        viewModelScope.launch(Dispatchers.IO) { library.saveLocalEdit(selected.sourceUrl, content, tone) }
    }

    /**
     * Returns to the sheet's own content and tone, using the shape tone when it has none.
     * appliedTone is emptied, and the stored edit is removed in the background.
     */
    fun clearLocalEdit() {
        val selected = state.value.selected ?: return
        val original = selected.content
        val originalTone = selected.tone.ifBlank { selected.shapeTone }
        _state.update { it.copy(shownContent = original, shownTone = originalTone, appliedTone = "", hasLocalEdit = false, notice = "Edição local removida.", error = "") }
        viewModelScope.launch(Dispatchers.IO) { library.clearLocalEdit(selected.sourceUrl) }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = "") }
    }

    /**
     * Stops a capture first so its result cannot write over the cleared song. The queue and
     * queueIndex are left as they are, and reader and capture settings stay.
     */
    fun backToSearch() {
        stopListening()
        _state.update {
            it.copy(
                selected = null,
                shownContent = "",
                shownTone = "",
                candidateTone = "",
                toneSuggestions = emptyList(),
                appliedTone = "",
                activeCapo = 0,
                capoAppliedForCurrentSong = false,
                hasLocalEdit = false,
                notice = "",
                error = ""
            )
        }
    }

    /**
     * Folds a new candidate list into the current suggestions, keyed case-insensitively. Each hit
     * replaces confidence with the new value, keeps the higher peak and adds one appearance.
     * Example: current "A" with peak 0.6 and 2 appearances, plus candidate "a" at 0.5, gives tone
     * "a", confidence 0.5, peak 0.6 and 3 appearances. The result is sorted by peak, then
     * appearances, both descending, and cut to six.
     */
    private fun mergeToneSuggestions(
        current: List<ToneSuggestion>,
        candidates: List<VoiceMelodyKeyTracker.Candidate>
    ): List<ToneSuggestion> {
        val merged = linkedMapOf<String, ToneSuggestion>()

        current.forEach { item ->
            merged[item.tone.uppercase()] = item
        }

        candidates.forEach { candidate ->
            val key = candidate.toneName.uppercase()
            val previous = merged[key]
            merged[key] = ToneSuggestion(
                tone = candidate.toneName,
                confidence = candidate.confidence,
                peakConfidence = max(previous?.peakConfidence ?: 0.0, candidate.confidence),
                appearances = (previous?.appearances ?: 0) + 1
            )
        }

        return merged.values
            .sortedWith(
                compareByDescending<ToneSuggestion> { it.peakConfidence }
                    .thenByDescending { it.appearances }
            )
            .take(6)
    }

    /**
     * Applies one of the capture's suggestions by transposing from the capture base rather than
     * from the screen. Example: base G, the capture auto-applied A, and the user picks C; the
     * distance is G to C on the pre-capture text, not A to C on the A text. Without a base, the
     * shown content and tone are used.
     */
    fun applySuggestedTone(targetTone: String) {
        val selected = state.value.selected ?: return
        val currentState = state.value

        val baseTone = lastDetectionBaseTone.ifBlank {
            currentState.shownTone.ifBlank { selected.tone.ifBlank { selected.shapeTone } }
        }

        val baseContent = lastDetectionBaseContent.ifBlank {
            currentState.shownContent.ifBlank { selected.content }
        }

        val distance = ChordTransposer.semitoneDistance(baseTone, targetTone)

        if (baseTone.isBlank() || distance == null) {
            _state.update {
                it.copy(error = "Não há tom-base seguro para aplicar essa sugestão.")
            }
            return
        }

        val result = ChordTransposer.transposeBySemitones(
            baseContent,
            distance,
            targetTone
        )

        // detectionConfidence takes the peak of the matching suggestion, or stays as it was when
        // the tone is not in the list.
        val selectedSuggestion = currentState.toneSuggestions.firstOrNull {
            it.tone.equals(targetTone, ignoreCase = true)
        }

        _state.update {
            it.copy(
                shownContent = result.content,
                shownTone = targetTone,
                candidateTone = targetTone,
                detectionConfidence = selectedSuggestion?.peakConfidence ?: it.detectionConfidence,
                appliedTone = targetTone,
                notice = "Tom $targetTone aplicado a partir das sugestões da voz.",
                error = ""
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            library.updateLastToneAndInstrument(selected.sourceUrl, targetTone, state.value.instrument.name)
        }
    }

    /**
     * Starts a voice capture unless no song is open or one is already listening. Settings are
     * snapshotted here, so changing them mid-capture only affects the next capture.
     */
    fun startListening() {
        val selected = state.value.selected ?: return
        if (state.value.listening) return

        val settingsSnapshot = state.value
        val sourceContent = settingsSnapshot.shownContent.ifBlank { selected.content }
        val soundingTone = settingsSnapshot.shownTone.ifBlank {
            selected.tone.ifBlank {
                if (selected.shapeTone.isNotBlank()) ChordTransposer.shiftTone(selected.shapeTone, selected.capo).orEmpty() else ""
            }
        }
        // The base is stored before the job starts, so applySuggestedTone can use it while the
        // capture runs or after it ends.
        lastDetectionBaseContent = sourceContent
        lastDetectionBaseTone = soundingTone

        detectionJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    listening = true,
                    listeningSeconds = 0.0,
                    candidateTone = "",
                    detectionConfidence = 0.0,
                    toneSuggestions = emptyList(),
                    autoApplyMessage = "",
                    notice = "",
                    error = ""
                )
            }

            runCatching {
                // The last argument is true when the trimmed, lowercased sounding tone ends in
                // "m", as for "Am", and false for "A".
                detector.detect(
                    settingsSnapshot.maxListeningSeconds.toDouble(),
                    settingsSnapshot.captureSensitivity,
                    settingsSnapshot.audioSourceMode,
                    settingsSnapshot.confidenceMode,
                    soundingTone.trim().lowercase().endsWith("m")
                ) { progress ->
                    val top = progress.candidates.firstOrNull()
                    // Each progress tick merges its candidates into the suggestions, so a tone
                    // seen on many ticks gains appearances, while the tick's top candidate is
                    // shown live.
                    _state.update { current ->
                        current.copy(
                            listeningSeconds = progress.seconds,
                            candidateTone = top?.toneName.orEmpty(),
                            detectionConfidence = top?.confidence ?: 0.0,
                            toneSuggestions = mergeToneSuggestions(
                                current.toneSuggestions,
                                progress.candidates
                            )
                        )
                    }
                }
            }.mapCatching { result ->
                val accumulated = mergeToneSuggestions(state.value.toneSuggestions, result.candidates)
                // The final candidates are merged once more, and best is the head of the sorted
                // list. The raw first candidate is used only when the merged list is empty.
                val best = accumulated.firstOrNull() ?: ToneSuggestion(
                    tone = result.candidates.first().toneName,
                    confidence = result.candidates.first().confidence,
                    peakConfidence = result.candidates.first().confidence,
                    appearances = 1
                )

                // Without a sounding tone nothing can be transposed, so the capture ends with
                // suggestions and an error instead.
                if (soundingTone.isBlank()) {
                    _state.update {
                        it.copy(
                            listening = false,
                            candidateTone = best.tone,
                            detectionConfidence = best.peakConfidence,
                            toneSuggestions = accumulated,
                            error = "Ouvi a voz e gerei sugestões, mas a cifra não informou um tom-base seguro para transpor."
                        )
                    }
                    return@mapCatching
                }

                val target = settingsSnapshot.confidenceMode.targetConfidence
                val targetPercent = (target * 100.0).toInt()
                // Percentages are truncated, so a peak of 0.874 shows as 87.
                val peakPercent = (best.peakConfidence * 100.0).toInt()
                val voiceSupport = result.voicedObservations >= settingsSnapshot.confidenceMode.minimumVoiceObservations
                // The tone is applied whether or not the target is reached; reached only picks the
                // message. It needs the peak at or above the target and enough voiced observations
                // for the chosen mode.
                val reached = best.peakConfidence >= target && voiceSupport
                // Tone names with no known distance leave the content and the saved tone
                // unchanged; the capture still ends with its suggestions shown.
                val distance = ChordTransposer.semitoneDistance(soundingTone, best.tone) ?: run {
                    _state.update { it.copy(listening = false, candidateTone = best.tone, detectionConfidence = best.peakConfidence, toneSuggestions = accumulated) }
                    return@mapCatching
                }
                // Transposes from the content captured when listening started, not from what is
                // shown now.
                val transformed = ChordTransposer.transposeBySemitones(sourceContent, distance, best.tone)
                val message = if (reached) {
                    "Tom ${best.tone} aplicado • $peakPercent% de confiança."
                } else {
                    "Tom ${best.tone} aplicado • $peakPercent% de confiança • não atingiu $targetPercent%."
                }

                // The event id grows by one on each application, so an observer can react even
                // when the same tone is applied twice.
                _state.update {
                    it.copy(
                        shownContent = transformed.content,
                        shownTone = best.tone,
                        listening = false,
                        candidateTone = best.tone,
                        detectionConfidence = best.peakConfidence,
                        toneSuggestions = accumulated,
                        appliedTone = best.tone,
                        autoApplyEventId = it.autoApplyEventId + 1L,
                        autoApplyMessage = message,
                        notice = message,
                        error = ""
                    )
                }
                // Launched as its own coroutine in viewModelScope, so the write is not a child of
                // detectionJob, and cancelling the capture afterwards does not stop it.
                viewModelScope.launch(Dispatchers.IO) {
                    library.updateLastToneAndInstrument(selected.sourceUrl, best.tone, state.value.instrument.name)
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        listening = false,
                        error = if (error is java.util.concurrent.CancellationException) {
                            it.error
                        } else {
                            error.message ?: "Não foi possível detectar o tom pela voz."
                        }
                    )
                }
            }
        }
    }

    /**
     * listening is cleared right away instead of waiting for the cancelled job to finish.
     */
    fun stopListening() {
        detectionJob?.cancel()
        _state.update { it.copy(listening = false) }
    }

    fun restoreOriginal() {
        val selected = state.value.selected ?: return
        val originalTone = selected.tone.ifBlank { selected.shapeTone }
        // activeCapo goes back to the sheet's own capo, and capoAppliedForCurrentSong is reset,
        // ending any capo suggestion.
        _state.update {
            it.copy(
                shownContent = selected.content,
                shownTone = originalTone,
                candidateTone = "",
                detectionConfidence = 0.0,
                appliedTone = "",
                activeCapo = selected.capo,
                capoAppliedForCurrentSong = false,
                notice = "Cifra original restaurada.",
                error = ""
            )
        }
        // Saves the tone loading measures from (without a tone, the shape tone moved by the capo) as
        // the last tone; on the next load its distance is 0, so nothing is reapplied.
        val loadTone = selected.tone.ifBlank { ChordTransposer.shiftTone(selected.shapeTone, selected.capo).orEmpty() }
        viewModelScope.launch(Dispatchers.IO) { library.updateLastToneAndInstrument(selected.sourceUrl, loadTone, state.value.instrument.name) }
    }

}
