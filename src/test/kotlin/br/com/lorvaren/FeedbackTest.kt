package br.com.lorvaren

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.lorvaren.backend.BackendClient
import br.com.lorvaren.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedbackTest : AppTestBase() {
    @Test
    fun sendFeedbackWhenTheServerAsks() {
        // The campaign is set before the activity starts because bootstrap reads it then; launch()
        // isn't used since it would wait for the home screen.
        standIn = StandIn.start().apply { feedbackCampaign = 7 }
        BackendClient.saveName(app, "Ana")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Como foi o SOLA Captor?")
        text("Dê uma nota de 1 a 5.").assertExists()
        text("4").performClick()
        // The form's only toggle is what sends found_song as true.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Achei tudo")
        text("Enviar").performClick()
        waitFor("Buscar música ou artista")
        val sent = standIn!!.feedback.single()
        assertEquals(listOf(7, 4, true, "Achei tudo"), listOf(sent.getInt("campaign_id"), sent.getInt("rating"), sent.getBoolean("found_song"), sent.getString("comment")))
    }
}
