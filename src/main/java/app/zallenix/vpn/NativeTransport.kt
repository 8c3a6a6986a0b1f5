/*
 * Starts a native transport binary from the app's native library directory as a child process that
 * listens on a loopback port, and later stops it. start picks the binary and its arguments from
 * the profile mode and JSON options, and it may pass a config on stdin or a key through a
 * temporary file. It then polls the port until it accepts a connection and returns that port. The
 * process, key file and diagnostics thread are shared state between start and close, and close
 * destroys the process and deletes any key file still left.
 */
package app.zallenix.vpn

import android.content.Context
import app.zallenix.core.ConnectionFailure
import app.zallenix.core.Diagnostics
import app.zallenix.core.MailruLink
import app.zallenix.core.Mode
import app.zallenix.core.OpenFluxLink
import app.zallenix.core.ServerProfile
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class NativeTransport(private val context: Context) {
    /**
     * Read by close and isAlive.
     */
    private var process: Process? = null
    /**
     * Deleted once the port answers or in close, so a start that fails after writing the key
     * leaves the file until close runs.
     */
    private var keyFile: File? = null
    private var diagnosticThread: Thread? = null

    /**
     * Runs on the IO dispatcher because process and socket calls block. Failures raise
     * ConnectionFailure 3001 to 3004 in order of stage, and a port that never answers ends in a
     * withTimeout cancellation after 60 seconds.
     */
    suspend fun start(profile: ServerProfile, bootstrapDns: String = "77.88.8.8"): Int = withContext(Dispatchers.IO) {
        // The port is found free by binding and releasing it, and the child then binds it itself.
        val port = freePort()
        val options = JSONObject(profile.options)
        var stdin: String? = null
        val (library, args) = when (profile.mode) {
            Mode.OPENFLUX -> when {
                // This branch is checked first, so mailru never reaches the allowed-set check
                // below, even when keyToken is also present.
                options.optString("transport") == "mailru" -> {
                    Diagnostics.record(Diagnostics.Event.NATIVE_STAGE, profile.mode, 4100)
                    stdin = MailruLink.clientConfig(options, bootstrapDns)
                    "libopenfluxmailru.so" to listOf("127.0.0.1:$port")
                }
                options.has("keyToken") -> {
                    Diagnostics.record(Diagnostics.Event.NATIVE_STAGE, profile.mode, 4200)
                    // The key config gets force_bootstrap_dns added before it is sent on stdin.
                    stdin = JSONObject(OpenFluxLink.clientConfig(options)).put("force_bootstrap_dns", bootstrapDns).toString()
                    "libopenfluxkey.so" to listOf("127.0.0.1:$port")
                }
                else -> {
                    val transport = options.getString("transport")
                    require(transport in setOf("yandex", "vyandex", "oneme", "cupsonline", "mailru")) { "Неизвестный транспорт OpenFlux" }
                    val values = mutableListOf(
                        "--role", "client", "--inbound", "socks5", "--socks5", "127.0.0.1:$port", "--transport", transport
                    )
                    // oneme authenticates with a token and uid instead of a URL.
                    if (transport == "oneme") values += listOf("--maxToken", options.getString("maxToken"), "--maxUid", options.getString("maxUid"))
                    else values += listOf("--url", options.getString("url"))
                    if (options.optBoolean("legacyCodec")) values += listOf("--codec", "legacy")

                    val key = options.getString("encryptionKey").trim()
                    // Length is counted in UTF-8 bytes after trimming. For example, eight Cyrillic
                    // letters take 16 bytes and pass, while fifteen ASCII characters fail.
                    require(key.toByteArray(Charsets.UTF_8).size >= 16) { "OpenFlux: ключ должен содержать минимум 16 байт" }
                    // The key reaches the child by file path, so it never appears in the argument
                    // list.
                    val file = File.createTempFile("openflux-", ".key", context.noBackupFilesDir)
                    keyFile = file
                    file.writeText(key)
                    values += listOf("--encryption-key-file", file.absolutePath)
                    "libopenflux.so" to values
                }
            }
            // workers defaults to 3 and is clamped to 1..16, so 40 becomes 16 and 0 becomes 1.
            Mode.QWDTT -> {
                require(profile.host.isNotBlank() && profile.port in 1..65535) {
                    "qWDTT: укажите host и port VPS"
                }
                // IPv6 literals are bracketed, so host ::1 with port 443 becomes [::1]:443.
                val peerHost = if (':' in profile.host) "[${profile.host}]" else profile.host
                "libqwdtt.so" to mutableListOf(
                    "-mode", "socks",
                    "-socks", "127.0.0.1:$port",
                    "-peer", "$peerHost:${profile.port}",
                    "-vk", options.getString("vkHash"),
                    "-password", options.getString("password"),
                    "-device-id", deviceId(),
                    "-n", options.optInt("workers", 3).coerceIn(1, 16).toString(),
                    "-vk-auth", "anonymous",
                    "-vk-anon-path", "vkcalls"
                ).apply {
                    if (options.optBoolean("turnTcp")) add("-turn-tcp")
                    if (options.optBoolean("noDtls")) add("-notls")
                }
            }
            else -> error("Этот режим не использует отдельный процесс")
        }

        val executable = File(context.applicationInfo.nativeLibraryDir, library)
        if (!executable.isFile) {
            throw ConnectionFailure(3001, "Бинарник транспорта отсутствует для архитектуры устройства")
        }

        val current = try {
            ProcessBuilder(listOf(executable.absolutePath) + args)
                .directory(context.noBackupFilesDir)
                .apply {
                    // The mailru transport reports stage codes on stdout; other output is discarded.
                    if (library != "libopenfluxmailru.so") redirectOutput(File("/dev/null"))
                }
                .redirectError(File("/dev/null"))
                .start()
        } catch (_: Exception) {
            throw ConnectionFailure(3002, "Android не смог запустить процесс транспорта")
        }
        process = current
        // The reader drains stdout, which keeps a full pipe from blocking the child.
        if (library == "libopenfluxmailru.so") {
            diagnosticThread = thread(name = "mailru-diagnostics", isDaemon = true) { readMailruStages(current, profile) }
        }
        Diagnostics.record(Diagnostics.Event.NATIVE_STARTED, profile.mode)
        try {
            // When stdin is null, return@use leaves the lambda without writing, and the stream is
            // still closed, so the child sees end of input either way.
            current.outputStream.use { it.write(stdin?.toByteArray(Charsets.UTF_8) ?: return@use) }
        } catch (_: Exception) {
            // exitValue is only valid after exit, which is why isAlive is checked first.
            if (!current.isAlive) Diagnostics.record(Diagnostics.Event.NATIVE_EXIT, profile.mode, current.exitValue())
            throw ConnectionFailure(3003, "Не удалось передать конфигурацию процессу транспорта")
        }
        // Each round tries a 250 ms connect and then waits 250 ms. ensureActive lets coroutine
        // cancellation end the loop, but nothing here destroys the process on timeout.
        withTimeout(60_000) {
            while (true) {
                ensureActive()
                if (!current.isAlive) {
                    Diagnostics.record(Diagnostics.Event.NATIVE_EXIT, profile.mode, current.exitValue())
                    throw ConnectionFailure(3004, "Процесс транспорта завершился: exit=${current.exitValue()}")
                }
                if (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 250) } }.isSuccess) break
                delay(250)
            }
        }
        keyFile?.delete()
        keyFile = null
        Diagnostics.record(Diagnostics.Event.NATIVE_READY, profile.mode)
        port
    }

    /**
     * Asks the process to stop and waits one second, then kills it forcibly and waits one more
     * second.
     */
    fun close() {
        process?.let { current ->
            current.destroy()
            if (!current.waitFor(1, TimeUnit.SECONDS)) {
                current.destroyForcibly().waitFor(1, TimeUnit.SECONDS)
            }
        }
        process = null
        // Waits at most 500 ms; the thread is a daemon, so it cannot keep the VM alive.
        diagnosticThread?.join(500)
        diagnosticThread = null
        keyFile?.delete()
        keyFile = null
    }

    val isAlive: Boolean get() = process?.isAlive ?: true

    /**
     * Returns an id kept in shared preferences across calls. commit writes synchronously, and
     * check throws IllegalStateException if the write fails.
     */
    private fun deviceId(): String {
        val preferences = context.getSharedPreferences("zallenix", Context.MODE_PRIVATE)
        preferences.getString("deviceId", null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        check(preferences.edit().putString("deviceId", fresh).commit())
        return fresh
    }

    /**
     * Only lines that parse as integers from 4101 to 4106 are recorded. runCatching swallows the
     * read error raised when the process dies and its stream closes.
     */
    private fun readMailruStages(current: Process, profile: ServerProfile) {
        runCatching {
            current.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) line.toIntOrNull()?.takeIf { it in 4101..4106 }?.let {
                    Diagnostics.record(Diagnostics.Event.NATIVE_STAGE, profile.mode, it)
                }
            }
        }
    }

    companion object {
        /**
         * Port 0 lets the OS choose an ephemeral loopback port, and use closes the socket before
         * the number is returned.
         */
        fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    }
}
