/*
 * Runs a bundled llama-server executable as a child process on a free loopback port and exposes it
 * as a streaming translator. start first tries full GPU offload on a probed Vulkan device, then
 * CPU only, and polls /health until the server answers. translate posts an OpenAI-style chat
 * request and reads the streamed reply line by line, passing each text piece to a callback.
 * activeFuture is shared state: stopGeneration cancels and clears it, and the streaming loop stops
 * once it no longer holds its own request. The process's merged output goes into a bounded log
 * that also supplies start's failure message.
 */
package com.meldator.anantrans

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.stream.Stream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Suppress("DEPRECATION")
internal class LlamaServer : AutoCloseable {
    /**
     * The 3-second connect timeout covers every request, including health polls; each request also
     * sets its own overall timeout.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    /**
     * SupervisorJob keeps one failed child, such as a log reader, from cancelling the scope; close
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every access in this class holds synchronized(logs); it keeps at most 300 lines from the
     * current process.
     */
    val logs = ArrayDeque<String>()

    @Volatile private var process: Process? = null
    @Volatile private var port = 0
    /**
     * translate compares this by reference to detect that stopGeneration replaced or cleared it.
     */
    @Volatile private var activeFuture: CompletableFuture<HttpResponse<Stream<String>>>? = null
    /**
     * first is the device id passed to --device, second is the display name reported by
     * detectBackend; null means no device flag and a CPU report.
     */
    @Volatile private var selectedDevice: Pair<String, String>? = null
    private var logJob: Job? = null

    suspend fun start(): EngineInfo = withContext(Dispatchers.IO) {
        // A live process is reused only if it passes the health check; otherwise start launches
        // again, and stopProcess kills the old one.
        process?.takeIf { it.isAlive }?.let { if (healthReady()) return@withContext detectBackend() }
        val root = locateResourceRoot()
        val executable = File(root, "llama/llama-server.exe")
        val model = File(root, "model/Hy-MT2-1.8B-Q4_K_M.gguf")
        require(executable.isFile) { "找不到 Windows 推理引擎：${executable.absolutePath}" }
        require(model.isFile) { "找不到内置翻译模型：${model.absolutePath}" }

        var lastFailure: String? = null
        // 先尝试全部层卸载到 GPU, 失败后回退纯 CPU.
        for (gpuLayers in listOf(999, 0)) {
            // Each attempt first kills any previous process, including a failed GPU attempt, so
            // only one server runs.
            stopProcess()
            synchronized(logs) { logs.clear() }
            // Binding port 0 yields a free ephemeral port; the socket closes right away so
            // llama-server can bind that number.
            port = ServerSocket(0).use { it.localPort }
            // Leaves one core free, clamped to 2..16: 8 cores gives 7, 2 cores gives 1 then 2, and
            // 32 cores gives 16.
            val threads = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(2, 16)
            // If the probe finds no device, the GPU attempt runs without --device and
            // detectBackend reports CPU.
            selectedDevice = if (gpuLayers > 0) preferredVulkanDevice(executable) else null
            val command = buildList {
                add(executable.absolutePath)
                add("--model"); add(model.absolutePath)
                add("--ctx-size"); add("4096")
                add("--batch-size"); add("512")
                add("--ubatch-size"); add("512")
                add("--threads"); add(threads.toString())
                add("--threads-batch"); add(threads.toString())
                add("--n-gpu-layers"); add(gpuLayers.toString())
                add("--parallel"); add("1")
                add("--jinja")
                add("--host"); add("127.0.0.1")
                add("--port"); add(port.toString())
                selectedDevice?.first?.let { add("--device"); add(it) }
            }
            // redirectErrorStream merges stderr into stdout, so the single log reader drains both
            // pipes.
            val launched = ProcessBuilder(command).directory(executable.parentFile)
                .redirectErrorStream(true).start()
            process = launched
            // The reader finishes when the process exits and closes its output, or when
            // stopProcess cancels logJob.
            logJob = scope.launch {
                launched.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        synchronized(logs) {
                            logs.addLast(line)
                            while (logs.size > 300) logs.removeFirst()
                        }
                    }
                }
            }
            // Each attempt gets up to 3 minutes, but the loop also ends as soon as the process
            // dies, so a crashed GPU launch falls back to CPU quickly.
            val deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos()
            while (System.nanoTime() < deadline && launched.isAlive) {
                if (healthReady()) return@withContext detectBackend()
                delay(250)
            }
            // Logs are cleared per attempt, so the final error carries the last 2,000 characters
            // from the CPU attempt only.
            lastFailure = recentLogs().takeLast(2_000)
        }
        error("本地模型启动失败。${lastFailure.orEmpty()}")
    }

    suspend fun translate(prompt: String, maxTokens: Int, onToken: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            // start must have succeeded and the process must still be alive.
            check(process?.isAlive == true && port > 0) { "离线翻译引擎尚未启动" }
            val payload = buildJsonObject {
                put("model", "Hy-MT2")
                put("messages", buildJsonArray {
                    add(buildJsonObject { put("role", "user"); put("content", prompt) })
                })
                put("max_tokens", maxTokens)
                put("stream", true)
                put("temperature", 0.7)
                put("top_k", 20)
                put("top_p", 0.6)
                put("repeat_penalty", 1.05)
            }.toString()
            // The 10-minute timeout bounds the whole streamed response, not just the connect.
            val req = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/v1/chat/completions"))
                .timeout(Duration.ofMinutes(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, Charsets.UTF_8))
                .build()
            val future = http.sendAsync(req, HttpResponse.BodyHandlers.ofLines())
            activeFuture = future
            // Blocks until headers arrive. If stopGeneration cancels the future, get throws
            // instead; once streaming, stopGeneration clears activeFuture and the next line ends it.
            val response = future.get()
            // The body stream is closed before throwing so the connection is released.
            if (response.statusCode() !in 200..299) {
                response.body().close()
                error("推理服务返回错误 ${response.statusCode()}")
            }
            val out = StringBuilder()
            response.body().use { lines ->
                lines.forEach { raw ->
                    if (activeFuture !== future) throw CancellationException("generation stopped")
                    // Only server-sent "data:" lines carry chunks, so blank separators and other
                    // fields are skipped.
                    if (!raw.startsWith("data:")) return@forEach
                    val data = raw.removePrefix("data:").trim()
                    if (data.isEmpty() || data == "[DONE]") return@forEach
                    // A chunk that fails to parse is dropped silently instead of ending the
                    // stream.
                    val chunk = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return@forEach
                    // For {"choices":[{"delta":{"content":"你"}}]} this yields "你"; a role-only
                    // delta or a null content yields "", which is not forwarded.
                    val piece = chunk["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                        ?.get("delta")?.jsonObject
                        ?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()
                    if (piece.isNotEmpty()) {
                        out.append(piece)
                        onToken(piece)
                    }
                }
            }
            // Cleared on normal completion so a later stopGeneration has nothing to cancel.
            activeFuture = null
            out.toString()
        }

    /**
     * Cancelling the future interrupts a pending future.get() in translate, and clearing the field
     * makes the streaming loop throw on its next line. Slot 0 is erased because the server runs
     * with --parallel 1. The erase is sent without waiting, and any failure is ignored.
     */
    fun stopGeneration() {
        activeFuture?.cancel(true)
        activeFuture = null
        if (port <= 0) return
        runCatching {
            val req = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/slots/0?action=erase"))
                .timeout(Duration.ofSeconds(2)).POST(HttpRequest.BodyPublishers.noBody()).build()
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding())
        }
    }

    fun recentLogs(): String = synchronized(logs) { logs.joinToString("\n") }

    /**
     * Generation is stopped before the process is killed so the erase request can still reach the
     * server; the scope is cancelled last.
     */
    override fun close() {
        stopGeneration()
        stopProcess()
        scope.coroutineContext[Job]?.cancel()
    }

    private fun locateResourceRoot(): File {
        // 优先使用 Compose Desktop 的 compose.application.resources.dir, 其次是开发目录 runtime/windows-x64.
        val packaged = System.getProperty("compose.application.resources.dir")
            ?.takeIf { it.isNotBlank() }?.let(::File)
        if (packaged != null && File(packaged, "llama/llama-server.exe").isFile) return packaged
        val projectRuntime = File(System.getProperty("user.dir"), "runtime/windows-x64")
        if (File(projectRuntime, "llama/llama-server.exe").isFile) return projectRuntime
        // If neither location has the executable, the packaged path is still preferred, so start's
        // require reports that path.
        return packaged ?: projectRuntime
    }

    /**
     * Any exception, such as a refused connection while the server loads, counts as not ready.
     */
    private fun healthReady(): Boolean = runCatching {
        val req = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/health"))
            .timeout(Duration.ofSeconds(1)).GET().build()
        http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
    }.getOrDefault(false)

    private fun detectBackend(): EngineInfo {
        val gpu = selectedDevice
        return if (gpu != null) EngineInfo("GPU · Vulkan", gpu.second)
        else EngineInfo("CPU · x86-64", "Compatible CPU fallback")
    }

    /**
     * Parses lines from --list-devices; "  Vulkan1: AMD Radeon RX 6600 (8176 MiB)" gives
     * ("Vulkan1", "AMD Radeon RX 6600"). A name containing NVIDIA, AMD or Radeon, matched
     * case-insensitively, is preferred over the first entry. Null is returned when there are no
     * matches or the probe throws.
     */
    private fun preferredVulkanDevice(executable: File): Pair<String, String>? = runCatching {
        val probe = ProcessBuilder(executable.absolutePath, "--list-devices")
            .directory(executable.parentFile).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the probe cannot stall on a full pipe.
        val output = probe.inputStream.bufferedReader().readText()
        probe.waitFor(10, TimeUnit.SECONDS)
        val entries = output.lineSequence().mapNotNull { line ->
            Regex("""^\s*(Vulkan\d+):\s*(.+?)\s*\(""").find(line)?.let {
                it.groupValues[1] to it.groupValues[2].trim()
            }
        }.toList()
        entries.firstOrNull {
            it.second.contains("NVIDIA", true) ||
                it.second.contains("AMD", true) ||
                it.second.contains("Radeon", true)
        } ?: entries.firstOrNull()
    }.getOrNull()

    /**
     * The process gets a normal destroy and one second to exit before being killed forcibly.
     */
    private fun stopProcess() {
        logJob?.cancel()
        logJob = null
        process?.let { p ->
            if (p.isAlive) {
                p.destroy()
                runCatching { p.waitFor(1, TimeUnit.SECONDS) }
                if (p.isAlive) p.destroyForcibly()
            }
        }
        process = null
    }
}
