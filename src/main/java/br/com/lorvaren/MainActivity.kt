/*
 * Puts the whole app behind a backend check: the activity wraps LorvaRenApp in AccessGate, which
 * runs BackendClient.bootstrap on an IO thread and turns the answer and the stored name into a
 * GateMode through gateModeFor. Only ACTIVE composes the app. Every other mode draws its own
 * screen, and each action there (retry, register, send feedback) goes through run, so it ends in a
 * fresh bootstrap answer. GatePass, a ViewModel, records whether the gate was passed so a
 * configuration change does not ask again.
 */
package br.com.lorvaren

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.lorvaren.backend.BackendClient
import br.com.lorvaren.backend.BootstrapResult
import br.com.lorvaren.backend.GateMode
import br.com.lorvaren.ui.LorvaRenApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AccessGate { LorvaRenApp() } } }
    }
}

/** The gate's screen for a bootstrap answer; the app opens only on ACTIVE. */
internal fun gateModeFor(result: BootstrapResult, storedName: String): GateMode = when {
    // The checks run in order and the first true one wins: an outdated build sees UPDATE even when
    // blocked, a blocked user never reaches REGISTER, and feedback is asked only once a name is
    // stored. For example, minVersionCode 12 against VERSION_CODE 10 gives UPDATE whatever the
    // status.
    result.minVersionCode > BuildConfig.VERSION_CODE -> GateMode.UPDATE
    result.status == "blocked" -> GateMode.BLOCKED
    storedName.isBlank() -> GateMode.REGISTER
    // Both the flag and a campaign id are required; the flag alone falls through to ACTIVE.
    result.feedbackRequired && result.campaignId != null -> GateMode.FEEDBACK
    else -> GateMode.ACTIVE
}

/** Keeps a passed gate across a configuration change only: a new process asks the backend again. */
class GatePass : ViewModel() {
    /**
     * A plain field, not Compose state: it is read when mode is first remembered and by the
     * initial effect, and rewritten after every successful answer.
     */
    var passed = false
}

/**
 * Runs BackendClient.bootstrap off the main thread and shows the screen its answer asks for; every
 * way forward goes through the backend again, so nothing skips the check. Only a recreated activity
 * of the same process keeps a gate it passed.
 */
@Composable
private fun AccessGate(app: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate: GatePass = viewModel()
    // Starting at ACTIVE when the gate was already passed lets a recreated activity show the app
    // at once, with no spinner and no new request.
    var mode by remember { mutableStateOf(if (gate.passed) GateMode.ACTIVE else GateMode.LOADING) }
    // Null until the first successful answer; a failure leaves the last answer in place.
    var result by remember { mutableStateOf<BootstrapResult?>(null) }
    var error by remember { mutableStateOf("") }

    // Each step ends in a bootstrap answer and runs on IO; a failure shows ERROR with the server's own
    // message (an IllegalStateException), or the gate's sentence when the network failed.
    fun run(step: () -> BootstrapResult) {
        // LOADING is set before the launch, so the current form and its buttons leave the screen
        // while the step runs.
        mode = GateMode.LOADING
        scope.launch {
            runCatching {
                // storedName is read in the same IO block after step returns, so it reflects
                // whatever the step left stored.
                withContext(Dispatchers.IO) { step() to BackendClient.storedName(context) }
            }.onSuccess { (answer, name) ->
                result = answer
                mode = gateModeFor(answer, name)
                // Recomputed on every answer, so a later non-ACTIVE answer also clears the pass.
                gate.passed = mode == GateMode.ACTIVE
            }.onFailure {
                // Only an IllegalStateException's message is shown; any other exception, or a null
                // message, falls back to the fixed sentence.
                error = (it as? IllegalStateException)?.message ?: "Não foi possível falar com o servidor."
                mode = GateMode.ERROR
            }
        }
    }
    // Keyed on Unit, so bootstrap is requested once when the gate enters composition, and not at
    // all when GatePass says it was passed.
    LaunchedEffect(Unit) { if (!gate.passed) run { BackendClient.bootstrap(context) } }

    if (mode == GateMode.ACTIVE) {
        app()
        // Returning here keeps every gate element out of the composition while the app is shown.
        return
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SOLA Captor", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            val answer = result
            when (mode) {
                GateMode.LOADING -> CircularProgressIndicator()
                GateMode.ERROR -> {
                    Text(error, textAlign = TextAlign.Center)
                    Button(onClick = { run { BackendClient.bootstrap(context) } }) { Text("Tentar novamente") }
                }
                GateMode.UPDATE -> {
                    Text("Atualize o app para continuar (versão ${answer?.latestVersionName.orEmpty()}).", textAlign = TextAlign.Center)
                    // The download button appears only for a non-blank url and opens it with
                    // ACTION_VIEW.
                    if (!answer?.downloadUrl.isNullOrBlank()) Button(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(answer?.downloadUrl)))
                    }) { Text("Baixar atualização") }
                }
                // ifBlank turns an empty server message into null, so the default sentence is
                // shown instead.
                GateMode.BLOCKED -> Text(answer?.message?.ifBlank { null } ?: "Acesso bloqueado.", textAlign = TextAlign.Center)
                GateMode.REGISTER -> RegisterForm { name -> run { BackendClient.bootstrap(context, name) } }
                // FEEDBACK is only set by gateModeFor right after result is stored, and only with
                // a non-null campaignId, which is what the two !! operators rely on.
                GateMode.FEEDBACK -> FeedbackForm(answer!!) { rating, found, comment ->
                    run {
                        // Feedback is sent and bootstrap asked again in the same IO step, so the
                        // next screen comes from the fresh answer; if sending throws, bootstrap is
                        // skipped and ERROR shows.
                        BackendClient.submitFeedback(context, answer.campaignId!!, rating, "", found, comment)
                        BackendClient.bootstrap(context)
                    }
                }
                GateMode.ACTIVE -> Unit
            }
        }
    }
}

@Composable
private fun RegisterForm(onRegister: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    Text("Como podemos chamar você?")
    OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text("Seu nome") })
    // The button stays disabled while the name is blank, and the name is trimmed before it is
    // sent.
    Button(onClick = { onRegister(name.trim()) }, enabled = name.isNotBlank()) { Text("Entrar") }
}

@Composable
private fun FeedbackForm(answer: BootstrapResult, onSend: (Int, Boolean, String) -> Unit) {
    // Rating 0 means none chosen yet; Enviar stays disabled until one of 1 to 5 is picked.
    var rating by remember { mutableIntStateOf(0) }
    var found by remember { mutableStateOf(false) }
    var comment by remember { mutableStateOf("") }
    Text(answer.feedbackTitle, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text(answer.feedbackPrompt, textAlign = TextAlign.Center)
    // The chosen value is drawn as a filled Button whose click does nothing; the others are
    // OutlinedButtons that select themselves.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        (1..5).forEach { value ->
            if (value == rating) Button(onClick = {}) { Text("$value") }
            else OutlinedButton(onClick = { rating = value }) { Text("$value") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = found, onCheckedChange = { found = it })
        Text("Encontrei a música que procurava")
    }
    OutlinedTextField(value = comment, onValueChange = { comment = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Comentário") })
    Button(onClick = { onSend(rating, found, comment) }, enabled = rating > 0) { Text("Enviar") }
}
