package br.com.lorvaren.stubs

import br.com.lorvaren.backend.BackendClient
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stands in for the backend at BackendClient.BASE_URL, a plain sign-in service: POST bootstrap.php
 * remembers the installation id and its name and answers it as active with a client token (no feedback
 * asked unless [feedbackCampaign] is set, min_version_code 1); POST feedback.php keeps what it receives. A
 * body that is not JSON gets a 400 with a message.
 */
internal class Backend {
    private val names = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    val feedback = CopyOnWriteArrayList<JSONObject>()

    /** A campaign id set by a test: bootstrap asks feedback for it until feedback.php receives it. */
    @Volatile var feedbackCampaign: Int? = null

    fun handle(request: Request): Response {
        val name = request.path.substringBefore('?').removePrefix(BASE_PATH + "/")
        if (request.method != "POST" || name !in setOf("bootstrap.php", "feedback.php")) {
            return json(404, JSONObject().put("message", "Endereço não encontrado."))
        }
        val body = try {
            JSONObject(String(request.body, Charsets.UTF_8))
        } catch (_: Exception) {
            return json(400, JSONObject().put("message", "Requisição inválida: o corpo deve ser um JSON."))
        }
        if (name == "feedback.php") {
            feedback += body
            return json(200, JSONObject().put("status", "ok").put("message", "Obrigado pela avaliação."))
        }
        val id = body.optString("installation_id")
        val campaign = feedbackCampaign?.takeIf { c -> feedback.none { it.optInt("campaign_id") == c } }
        body.optString("display_name").trim().takeIf(String::isNotEmpty)?.let { names[id] = it }
        return json(200, JSONObject()
            .put("status", "active")
            .put("display_name", names[id].orEmpty())
            .put("client_token", tokens.getOrPut(id) { UUID.randomUUID().toString() })
            .put("feedback_required", campaign != null)
            .put("campaign_id", campaign)
            .put("feedback_title", "Como foi o SOLA Captor?")
            .put("feedback_prompt", "Dê uma nota de 1 a 5.")
            .put("min_version_code", 1))
    }

    private fun json(code: Int, body: JSONObject) = Response(code, "application/json; charset=UTF-8", body.toString().toByteArray())

    companion object {
        private val BASE = URI(BackendClient.BASE_URL)
        private val BASE_PATH = BASE.path.trimEnd('/')
        val HOST: String = BASE.host
    }
}
