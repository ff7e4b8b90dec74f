/*
 * Replaces the servers with one loopback proxy that allows one CONNECT and one request per
 * connection and always answers with Connection: close, so the app never reuses a connection here.
 * Unlike the real hosts, it presents a self-signed certificate made by keytool, which only the
 * default HttpsURLConnection socket factory set in start trusts. It refuses any other host with
 * 403 and can hold back chosen paths through delays.
 */
package br.com.lorvaren.stubs

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stands in for the network between the app and its servers: an HTTPS proxy on 127.0.0.1 that accepts
 * CONNECT only for the hosts of [CifraClubSite] (the Cifra Club site and its search API) and [Backend]
 * (BackendClient.BASE_URL), refuses every other host, terminates TLS with its own certificate (made by
 * the JDK's keytool for exactly those host names) and answers the plain HTTP/1.1 request inside.
 *
 * [start] points the app's unchanged HttpURLConnection code at it (https.proxyHost/https.proxyPort and
 * HttpsURLConnection's default SSLSocketFactory trusting that certificate); [close] stops it and clears
 * the proxy properties, so the network is down for the app.
 */
class StandIn private constructor(pagesDir: File) : Closeable {
    private val site = CifraClubSite(pagesDir)
    private val backend = Backend()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    val port: Int get() = server.localPort

    /** The JSON bodies feedback.php received, oldest first. */
    val feedback: List<JSONObject> get() = backend.feedback.toList()

    /** The campaign the backend asks feedback for (see [Backend.feedbackCampaign]); null asks none. */
    var feedbackCampaign: Int? by backend::feedbackCampaign

    /** Request paths answered only after this many milliseconds, as a slow server would. */
    val delays = ConcurrentHashMap<String, Long>()

    init {
        thread(isDaemon = true, name = "stand-in-$port") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                open += socket
                thread(isDaemon = true) {
                    runCatching { tunnel(socket) }
                    open -= socket
                    runCatching { socket.close() }
                }
            }
        }
    }

    // One CONNECT per connection, one request inside the tunnel (answered with Connection: close).
    private fun tunnel(socket: Socket) {
        val raw = socket.getInputStream()
        val connect = readLine(raw).split(' ')
        while (readLine(raw).isNotEmpty()) Unit
        val host = connect.getOrNull(1)?.lowercase()?.removeSuffix(":443")
        if (connect[0] != "CONNECT" || host !in HOSTS) {
            socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val tls = serverContext.socketFactory.createSocket(socket, host, 443, true) as SSLSocket
        tls.useClientMode = false
        tls.use {
            val input = BufferedInputStream(tls.inputStream)
            val line = readLine(input).split(' ')
            val headers = generateSequence { readLine(input).takeIf(String::isNotEmpty) }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            // Only a Content-Length body is read; a chunked request body, which a real HTTP/1.1
            // server must accept, is left unread here, so the request is handled with an empty
            // body.
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(input).readFully(it) }
            val request = Request(line[0], line.getOrElse(1) { "/" }, body)
            val response = if (host == Backend.HOST) backend.handle(request) else site.handle(host!!, request)
            delays[request.path]?.let(Thread::sleep)
            val head = "HTTP/1.1 ${response.code} ${REASONS[response.code]}\r\nContent-Type: ${response.type}\r\n" +
                "Content-Length: ${response.body.size}\r\nConnection: close\r\n\r\n"
            tls.outputStream.write(head.toByteArray(Charsets.ISO_8859_1) + if (request.method == "HEAD") ByteArray(0) else response.body)
            tls.outputStream.flush()
        }
    }

    override fun close() {
        runCatching { server.close() }
        open.forEach { runCatching { it.close() } }
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    companion object {
        /** The sample pages shipped in stubs/pages. */
        val samplePages = File(System.getProperty("basedir") ?: ".", "stubs/pages")

        private val HOSTS = CifraClubSite.HOSTS + Backend.HOST
        private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 404 to "Not Found", 405 to "Method Not Allowed")
        private const val PASSWORD = "standin"

        private val keyStore: KeyStore by lazy {
            val dir = Files.createTempDirectory("standin").toFile().apply { deleteOnExit() }
            val file = File(dir, "standin.p12").apply { deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").takeIf(File::canExecute)?.path ?: "keytool"
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=${HOSTS.first()}", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, PASSWORD.toCharArray()) } }
        }

        private val serverContext: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /** Starts serving [pagesDir] and points the app at the stand-in. */
        fun start(pagesDir: File = samplePages): StandIn {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            val client = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            val standIn = StandIn(pagesDir)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", standIn.port.toString())
            HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
            return standIn
        }

        // A header line without its CRLF, read byte by byte so nothing past it is consumed; "" at the end.
        private fun readLine(input: InputStream): String {
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0 || b == '\n'.code) break
                if (b != '\r'.code) line.append(b.toChar())
            }
            return line.toString()
        }
    }
}

internal class Request(val method: String, val path: String, val body: ByteArray)

internal class Response(val code: Int, val type: String, val body: ByteArray)
