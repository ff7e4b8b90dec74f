/*
 * Performs rate-limited HTTP requests: a HEAD probe that reports whether a URL answers with 2xx,
 * and a GET that returns the decoded body text. Both call respectInterval before every attempt, so
 * all requests through one instance share lastRequestAt and are spaced by minIntervalMs. GET
 * attempts retry with doubling sleeps, cap the body at maxResponseBytes and end in
 * PipelineException carrying the last error.
 */
package br.com.lorvaren.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.Charset

class HttpClient(
    private val timeoutMs: Int = 20_000,
    private val minIntervalMs: Long = 750L,
    private val maxRetries: Int = 2,
    private val maxResponseBytes: Int = 3_000_000,
) {
    @Volatile private var lastRequestAt = 0L
    /**
     * Synchronized so concurrent callers wait in turn. For example, with 750 ms and the previous
     * request 300 ms ago, it sleeps 450 ms and then stamps the new time.
     */
    @Synchronized private fun respectInterval() {
        val waitTime = minIntervalMs - (System.currentTimeMillis() - lastRequestAt)
        if (waitTime > 0) Thread.sleep(waitTime)
        lastRequestAt = System.currentTimeMillis()
    }

    // Verificação leve: não puxa o HTML inteiro da página.
    fun existsDirect(url: String): Boolean {
        repeat(2) { attempt ->
            respectInterval()
            var connection: HttpURLConnection? = null
            try {
                connection = URI.create(url).toURL().openConnection() as HttpURLConnection
                connection.apply {
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    // Redirects are not followed, so a 3xx reaches the status check below and is
                    // reported as absent.
                    instanceFollowRedirects = false
                    requestMethod = "HEAD"
                    setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 Chrome/153 Mobile Safari/537.36 LorvaRen/1.0",
                    )
                    setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.6")
                }
                val code = connection.responseCode
                if (code in 200..299) return true
                if (code in 300..399 || code == 404) return false
                // Only 429, 500, 502, 503 and 504 on the first attempt fall through to a 450 ms
                // pause and a second try. Any other status, or the same codes on the second
                // attempt, reports false.
                if (code !in setOf(429, 500, 502, 503, 504) || attempt == 1) return false
                Thread.sleep(450L)
            } catch (_: Throwable) {
                // A thrown error is retried once after 300 ms, and a second failure reports false.
                if (attempt == 1) return false
                Thread.sleep(300L)
            } finally {
                connection?.disconnect()
            }
        }
        return false
    }

    /**
     * Holds only the body text, without status or headers.
     */
    class Response(val body: String)

    /** GET whose body is read, retried and limited as getText does. */
    fun get(url: String): Response = Response(getText(url))

    fun getText(url: String): String {
        var lastError: Throwable? = null
        /**
         * With the default maxRetries of 2 this makes three attempts, each preceded by
         * respectInterval.
         */
        repeat(maxRetries + 1) { attempt ->
            respectInterval()
            var connection: HttpURLConnection? = null
            try {
                connection = URI.create(url).toURL().openConnection() as HttpURLConnection
                connection.apply {
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 Chrome/153 Mobile Safari/537.36 LorvaRen/1.0",
                    )
                    setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml,text/xml")
                    setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.6")
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    if (code in setOf(429, 500, 502, 503, 504) && attempt < maxRetries) {
                        // The pause doubles with each attempt: 1 s after the first and 2 s after
                        // the second, capped at 8 s.
                        Thread.sleep((1_000L shl attempt).coerceAtMost(8_000L))
                        return@repeat
                    }
                    throw IOException("HTTP $code")
                }
                // Lê com limite explícito de bytes para evitar consumo indefinido de memória.
                val bytes = connection.inputStream.use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val output = ByteArrayOutputStream()
                    var total = 0
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        total += read
                        // The total is checked before writing, so the output never holds more than
                        // maxResponseBytes. The exception is caught below like any other error.
                        if (total > maxResponseBytes) throw PipelineException("Resposta maior que o limite configurado.")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                // "text/html; charset=ISO-8859-1" yields ISO-8859-1. A missing header or a missing
                // charset parameter gives UTF-8, and an unknown name falls back to UTF-8 on the
                // next line.
                val charsetName = connection.contentType?.substringAfter("charset=", "UTF-8")?.substringBefore(';')?.trim()
                    ?.takeIf(String::isNotBlank) ?: "UTF-8"
                val charset = runCatching { Charset.forName(charsetName) }.getOrDefault(Charsets.UTF_8)
                return String(bytes, charset)
            } catch (throwable: Throwable) {
                lastError = throwable
                if (attempt < maxRetries) Thread.sleep((1_000L shl attempt).coerceAtMost(8_000L))
            } finally {
                connection?.disconnect()
            }
        }
        /**
         * Reached only after every attempt ended without returning a body, and lastError stays
         * null when the final attempt took the retry branch without throwing.
         */
        throw PipelineException("Não foi possível acessar $url: ${lastError?.message}", lastError)
    }
}
