package br.com.lorvaren.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * This builds the themed background, chooses between the home destinations and LibraryScreen from
 * the library's active view, and overlays the settings dialog while settingsOpen is true. Each
 * MutableState passed in is both read and written here, so changes made here are seen by whoever
 * owns those states.
 */
@Composable
private fun LorvaRenAppScaffoldContent(
    toggleTheme: () -> Unit,
    setColorTheme: (AppColorTheme) -> Unit,
    vm: MainViewModel,
    settingsOpen: MutableState<Boolean>,
    darkTheme: MutableState<Boolean>,
    colorTheme: MutableState<AppColorTheme>,
    libraryVm: LibraryViewModel,
    mainMenuOpen: MutableState<Boolean>,
    homeDestination: MutableState<HomeDestination>,
    voiceVm: VoiceCoachViewModel,
    onRequestMicrophone: (() -> Unit) -> Unit,
    chordVm: ChordRecognizerViewModel,
    tunerVm: TunerViewModel,
    setReaderFontScale: (Float) -> Unit,
    setLyricBold: (Boolean) -> Unit,
    setLyricItalic: (Boolean) -> Unit,
    setChordBold: (Boolean) -> Unit,
    setChordItalic: (Boolean) -> Unit,
    state: State<MainViewModel.UiState>,
    libraryState: State<LibraryViewModel.UiState>,
    voiceState: State<VoiceCoachViewModel.UiState>,
    chordState: State<ChordRecognizerViewModel.UiState>,
    tunerState: State<TunerViewModel.UiState>,
    readerFontScale: MutableState<Float>,
    lyricBold: MutableState<Boolean>,
    lyricItalic: MutableState<Boolean>,
    chordBold: MutableState<Boolean>,
    chordItalic: MutableState<Boolean>,
) {
                        // Both values are read once here so the brush and LibraryScreen see the
                        // same theme within one composition.
                        val isDarkTheme = darkTheme.value
                        val theme = colorTheme.value
                        // The brush is keyed on both the dark flag and the colour theme. It is
                        // rebuilt only when one of them changes, not on every recomposition.
                        val backgroundBrush =
                            remember(isDarkTheme, theme) {
                                if (isDarkTheme) {
                                    // There are three stops: the theme's two dark colours, then a
                                    // fixed dark colour that ends every dark gradient whatever
                                    // theme is chosen.
                                    Brush.verticalGradient(
                                        colors =
                                            listOf(
                                                theme.darkGradientStart,
                                                theme.darkGradientEnd,
                                                Color(0xFF0B0F16),
                                            ),
                                    )
                                } else {
                                    // The light variant uses the same layout of stops, ending in a
                                    // fixed light colour shared by all themes.
                                    Brush.verticalGradient(
                                        colors =
                                            listOf(
                                                theme.lightGradientStart,
                                                theme.lightGradientEnd,
                                                Color(0xFFF7F8FB),
                                            ),
                                    )
                                }
                            }
                        // The container is transparent so the Box's gradient is what shows.
                        // Content colour still follows the theme's onBackground, so text stays
                        // readable on either gradient.
                        Scaffold(
                            containerColor = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                        ) { padding ->
                            val context = LocalContext.current
                            // Padding comes before background, so the gradient fills only the area
                            // inside the Scaffold insets and the inset area stays transparent.
                            // Swapping the two modifiers would paint the gradient under the insets
                            // too.
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .padding(padding)
                                        .background(backgroundBrush),
                            ) {
                                // Only the HOME library view shows the local home destinations.
                                // Every other active view renders LibraryScreen, so changing
                                // homeDestination has no visible effect until activeView is HOME
                                // again.
                                when (libraryState.value.activeView) {
                                    LibraryView.HOME -> when (homeDestination.value) {
                                        HomeDestination.MAIN_MENU -> MainMenuScreen(
                                            state = state.value,
                                            onMenuSelect = { destination ->
                                                when (destination) {
                                                    // showHome runs before the destination switch, so
                                                    // the repertoire destination is shown under the
                                                    // library's home view.
                                                    MainMenuDestination.MEUS_REPERTORIOS -> {
                                                        libraryVm.showHome()
                                                        homeDestination.value = HomeDestination.REPERTOIRES
                                                    }

                                                    // The saved and general library entries only tell
                                                    // the library view model. homeDestination stays
                                                    // MAIN_MENU.
                                                    MainMenuDestination.CIFRAS_SALVAS ->
                                                        libraryVm.openOverview(LibraryOverviewFilter.CIFRAS)

                                                    MainMenuDestination.BIBLIOTECA_GERAL ->
                                                        libraryVm.openOverview(LibraryOverviewFilter.BIBLIOTECA)

                                                    // The old support message is cleared and the mode
                                                    // status refreshed before the screen opens, so it
                                                    // starts from current status.
                                                    MainMenuDestination.ESTUDO_IA -> {
                                                        voiceVm.clearSupportMessage()
                                                        voiceVm.refreshModeStatus()
                                                        homeDestination.value = HomeDestination.ESTUDO
                                                    }

                                                    // The chord screen likewise opens with its support
                                                    // message cleared, and onScreenOpened runs before
                                                    // the destination changes.
                                                    MainMenuDestination.RECONHECIMENTO_CIFRAS -> {
                                                        chordVm.clearSupportMessage()
                                                        chordVm.onScreenOpened()
                                                        homeDestination.value = HomeDestination.RECONHECIMENTO
                                                    }

                                                    // This writes the tab into the current UiState
                                                    // instance. homeDestination is not touched.
                                                    MainMenuDestination.AVISOS -> state.value.activeTab = MainTab.AVISOS

                                                    MainMenuDestination.LEITOR -> state.value.activeTab = MainTab.LEITOR

                                                    // The tuner goes through openInternalMode with audio
                                                    // kept active and the microphone request passed in.
                                                    // requestStartDetection is handed over as the
                                                    // action, and openInternalMode decides when it runs.
                                                    MainMenuDestination.AFINADOR ->
                                                        openInternalMode(
                                                            vm = vm,
                                                            libraryVm = libraryVm,
                                                            onRequestMicrophone = onRequestMicrophone,
                                                            nextTab = MainTab.AFINADOR,
                                                            keepAudioActive = true,
                                                        ) { requestStartDetection() }
                                                }
                                            },
                                            onHomeRequested = { mainMenuOpen.value = true },
                                            onOpenSettings = { settingsOpen.value = true },
                                        )

                                        // The main state supplies only the confidence mode here.
                                        // Everything else is read from the voice state on each
                                        // recomposition.
                                        HomeDestination.ESTUDO -> VoiceCoachScreen(
                                            modeStatus = voiceState.value.modeStatus,
                                            confidenceMode = state.value.confidenceMode,
                                            progress = voiceState.value.progress,
                                            recentHistory = voiceState.value.recentHistory,
                                            clearErrorAsset = voiceState.value.transientNoticeClearAsset,
                                            securityCode = voiceState.value.securityCode,
                                            infoMessage = voiceState.value.supportMessage,
                                            onDurationChanged = voiceVm::setDuration,
                                            onOpenModelsFolder = {
                                                openModelsFolder(
                                                    context = context,
                                                    onHideSupportMessage = voiceVm::clearSupportMessage,
                                                    onShowSupportMessage =
                                                        voiceVm::showSupportMessage,
                                                )
                                            },
                                            onStartOrStop = {
                                                val voice = voiceState.value
                                                if (voice.isRunning) {
                                                    // The on-screen stop marks the session as abandoned
                                                    // and keeps the mode blocked. The back action
                                                    // instead calls stopTraining with its defaults.
                                                    voiceVm.stopTraining(
                                                        abandoned = true,
                                                        keepModeBlocked = true,
                                                    )
                                                } else {
                                                    // The confidence mode comes from the main state, the
                                                    // same value the settings dialog changes, not from
                                                    // the voice state.
                                                    voiceVm.startTraining(state.value.confidenceMode)
                                                }
                                            },
                                            onBack = {
                                                voiceVm.stopTraining()
                                                homeDestination.value = HomeDestination.MAIN_MENU
                                            },
                                        )

                                        // Back only clears the support message before returning to
                                        // the menu. A capture is cancelled only through
                                        // onCancelCapture.
                                        HomeDestination.RECONHECIMENTO -> ChordRecognizerScreen(
                                            state = chordState.value,
                                            onDurationChanged = chordVm::setTargetDuration,
                                            onCaptureRequested = {
                                                chordVm.requestCaptureConfirmation()
                                            },
                                            onCaptureConfirmed = chordVm::confirmCapture,
                                            onCaptureDismissed = chordVm::dismissCaptureConfirmation,
                                            onCancelCapture = chordVm::cancelCapture,
                                            onToggleHistorySelection =
                                                chordVm::toggleHistorySelection,
                                            onSelectAllHistory = chordVm::selectAllHistory,
                                            onClearHistorySelection =
                                                chordVm::clearHistorySelection,
                                            onRemoveSelectedHistory =
                                                chordVm::removeSelectedHistory,
                                            onOpenRecognitionSettings =
                                                chordVm::openRecognitionSettings,
                                            onTogglePeakBoost = chordVm::setPeakBoostEnabled,
                                            onBack = {
                                                chordVm.clearSupportMessage()
                                                homeDestination.value = HomeDestination.MAIN_MENU
                                            },
                                        )
                                    }

                                    else -> LibraryScreen(
                                        state = libraryState.value,
                                        keepTransposeDuringSemitoneTransitions =
                                            state.value.keepTransposeDuringSemitoneTransitions,
                                        lyricFontScale = readerFontScale.value,
                                        lyricBold = lyricBold.value,
                                        lyricItalic = lyricItalic.value,
                                        chordBold = chordBold.value,
                                        chordItalic = chordItalic.value,
                                        darkTheme = isDarkTheme,
                                        colorTheme = theme,
                                        onRequestMicrophone = onRequestMicrophone,
                                        tunerState = tunerState.value,
                                        onTunerReferenceChanged =
                                            tunerVm::setReferencePitch,
                                        onTunerInstrumentChanged =
                                            tunerVm::setInstrumentPreset,
                                        onTunerCustomStringCountChanged =
                                            tunerVm::setCustomStringCount,
                                        onTunerCustomStringSelected =
                                            tunerVm::setCustomStringIndex,
                                        onTunerCustomTuningChanged =
                                            tunerVm::setCustomTuning,
                                        onTunerSensitivityChanged =
                                            tunerVm::setSensitivity,
                                        onSetListActiveIndexChanged = { index ->
                                            vm.setSetListActiveIndex(
                                                index = index,
                                                onEnsureOutputTransposeSemitones =
                                                    libraryVm::setOutputTransposeSemitones,
                                                onEnsureCapo = libraryVm::setCapo,
                                            )
                                        },
                                        onOpenSetListDautoRequested = { item ->
                                            vm.requestSetListDautoEntry(
                                                item = item,
                                                onOpenSavedCifra = libraryVm::openSaved,
                                                onOpenTempCifra = libraryVm::openTemporaryCifra,
                                            )
                                        },
                                        onShowSongOverviewRequested = { item ->
                                            vm.prepareSetListSongOverview(vm.currentSetListItem(item))
                                        },
                                        onImportDautoFileSelected = libraryVm::importDautoFile,
                                        hasSetList = state.value.setListItems.isNotEmpty(),
                                        hasSongOverview = state.value.hasSongOverview,
                                        onOpenNagScreen = { vm.showNagScreen() },
                                        onAddCifraRequested =
                                            libraryVm::showAddCifraSettings,
                                        onAddWarningRequested =
                                            libraryVm::showAddWarningSettings,
                                        onHomeRequested = {
                                            homeDestination.value = HomeDestination.MAIN_MENU
                                        },
                                        onOpenSettings = { settingsOpen.value = true },
                                    )
                                }
                            }
                        }

                        // The dialog comes after the Scaffold, so it is composed on top of it.
                        // Dismissing it only resets settingsOpen, and every change is applied at
                        // once through the view model and theme callbacks.
                        if (settingsOpen.value) {
                            SettingsDialog(
                                state = state.value,
                                isDarkTheme = darkTheme.value,
                                colorTheme = colorTheme.value,
                                onToggleTheme = toggleTheme,
                                onColorThemeChanged = setColorTheme,
                                onAutoFinalizeDelayChanged = vm::setAutoFinalizeMiddleDelaySeconds,
                                onTransitionHoldMsChanged = vm::setTransitionHoldMs,
                                onKeepTransposeDuringSemitoneTransitionsChanged =
                                    vm::setKeepTransposeDuringSemitoneTransitions,
                                onConfidenceModeChanged = vm::setConfidenceMode,
                                onRestoreCaptureDefaults = vm::restoreCaptureDefaults,
                                onDismiss = { settingsOpen.value = false },
                            )
                        }
}
