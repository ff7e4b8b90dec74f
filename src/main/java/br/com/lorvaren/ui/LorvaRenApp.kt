package br.com.lorvaren.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/** The app once past the gate: its view models, theme and reader settings around the content. */
@Composable
fun LorvaRenApp() {
    val vm: MainViewModel = viewModel()
    val libraryVm: LibraryViewModel = viewModel()
    val voiceVm: VoiceCoachViewModel = viewModel()
    val chordVm: ChordRecognizerViewModel = viewModel()
    val tunerVm: TunerViewModel = viewModel()
    val systemDark = isSystemInDarkTheme()
    val darkTheme = rememberSaveable { mutableStateOf(systemDark) }
    val colorTheme = rememberSaveable { mutableStateOf(AppColorTheme.LIGHT_BLUE) }
    val mainMenuOpen = rememberSaveable { mutableStateOf(false) }
    val homeDestination = rememberSaveable { mutableStateOf(HomeDestination.SEARCH) }
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    val readerFontScale = rememberSaveable { mutableStateOf(1f) }
    val lyricBold = rememberSaveable { mutableStateOf(false) }
    val lyricItalic = rememberSaveable { mutableStateOf(false) }
    val chordBold = rememberSaveable { mutableStateOf(true) }
    val chordItalic = rememberSaveable { mutableStateOf(false) }

    // RECORD_AUDIO is asked when an action needs it; the action runs once it is granted.
    val context = LocalContext.current
    val pendingMicrophoneAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingMicrophoneAction.value?.invoke()
        pendingMicrophoneAction.value = null
    }
    val onRequestMicrophone: (() -> Unit) -> Unit = { action ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pendingMicrophoneAction.value = action
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val isDarkTheme = darkTheme.value
    val theme = colorTheme.value
    // Three stops: the theme's two colours, then a fixed colour that ends every gradient of that mode.
    val appGradient = remember(isDarkTheme, theme) {
        if (isDarkTheme) {
            Brush.verticalGradient(listOf(theme.darkGradientStart, theme.darkGradientEnd, Color(0xFF0B0F16)))
        } else {
            Brush.verticalGradient(listOf(theme.lightGradientStart, theme.lightGradientEnd, Color(0xFFF7F8FB)))
        }
    }
    val state = vm.state.collectAsState()
    MaterialTheme(
        colorScheme = if (isDarkTheme) darkColorScheme(primary = theme.darkAccent) else lightColorScheme(primary = theme.lightAccent)
    ) {
        // Transparent, so the content's gradient shows; text follows the theme's onBackground.
        Scaffold(containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) { padding ->
            LorvaRenAppPaddedContent(
                appGradient, vm, libraryVm, mainMenuOpen, homeDestination, voiceVm, onRequestMicrophone, chordVm, tunerVm,
                { readerFontScale.value = it }, { lyricBold.value = it }, { lyricItalic.value = it },
                { chordBold.value = it }, { chordItalic.value = it },
                state, { darkTheme.value = !darkTheme.value }, { colorTheme.value = it }, settingsOpen,
                libraryVm.state.collectAsState(), voiceVm.state.collectAsState(), chordVm.state.collectAsState(),
                tunerVm.state.collectAsState(), readerFontScale, lyricBold, lyricItalic, chordBold, chordItalic,
                darkTheme, colorTheme
            )(padding)
        }
        // Composed after the Scaffold, so it draws on top; every change applies at once.
        if (settingsOpen.value) {
            SettingsDialog(
                state.value, darkTheme.value, colorTheme.value, { darkTheme.value = !darkTheme.value }, { colorTheme.value = it },
                vm, onDismiss = { settingsOpen.value = false }
            )
        }
    }
}
