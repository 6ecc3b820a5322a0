// STAND-IN for the PostSpeak service (the "worker") and for a custom chat-completions provider,
// neither of which can be reached here. One small HTTP service on loopback, written from the app's
// callers; every answer is computed from the request. Sign-in and billing are plain stand-ins:
// send-code logs the code it made, and the billing stand-in always answers unpaid.
// Start it alone: mvn -B test-compile exec:java -Dexec.classpathScope=test \
//   -Dexec.mainClass=com.garnovo.postspeak.stubs.WorkerStubKt
package com.garnovo.postspeak.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class WorkerStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val codes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, JSONObject>()
    private val credits = ConcurrentHashMap<String, Int>()
    private var topicCounter = 0

    /** The newest build the update check reports, and the size of the speech-model file. */
    @Volatile var latestVersionCode = 4
    @Volatile var modelBytes = 100_000_512L
    /** When set, topic generation answers with an error. */
    @Volatile var topicsUnavailable = false
    /** The system prompt of the last chat-completions request. */
    @Volatile var lastChatSystemPrompt: String? = null
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> runCatching { route(exchange) }.onFailure { reply(exchange, 500, JSONObject().put("error", it.toString())) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    fun codeFor(email: String): String? = codes[email]

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userToken = exchange.requestHeaders.getFirst("X-PostSpeak-User-Token")
        when (path) {
            "/v1/review" -> {
                val account = userToken ?: exchange.requestHeaders.getFirst("X-PostSpeak-Installation") ?: "guest"
                val left = (credits[account] ?: 20) - 1
                credits[account] = left
                reply(exchange, 200, JSONObject()
                    .put("issues", notices(body.getString("transcript")))
                    .put("quota", JSONObject().put("remaining", left)))
            }
            "/v1/quota" -> reply(exchange, 200, JSONObject().put("remaining", credits[userToken ?: body.optString("installationID")] ?: 20))
            "/v1/topics/generate" -> if (topicsUnavailable) {
                reply(exchange, 503, JSONObject().put("error", "Topic generation is unavailable"))
            } else {
                reply(exchange, 200, JSONObject().put("topics",
                    topics(body.getString("targetLanguage"), body.getString("nativeLanguage"), body.getInt("count"), true)))
            }
            "/v1/prompts/sync" -> {
                val version = "stub-${body.getString("targetLanguage")}-${body.getString("nativeLanguage")}-1"
                if (body.optString("version") == version) {
                    reply(exchange, 200, JSONObject().put("updated", false).put("version", version))
                } else {
                    reply(exchange, 200, JSONObject().put("updated", true).put("version", version)
                        .put("reviewPrompt", "Synced review prompt ($version): review {{targetLanguage}} speech, explain in {{nativeLanguage}}. Reply as JSON {\"issues\": [...]}.")
                        .put("topicPromptTemplate", "Synced topic prompt ($version): {{count}} topics for {{targetLanguage}} learners, written in {{nativeLanguage}}. Reply as JSON {\"topics\": [...]}."))
                }
            }
            "/v1/auth/email/send-code" -> {
                val email = body.optString("email").trim()
                if (email.isEmpty() || !email.contains('@')) {
                    reply(exchange, 400, JSONObject().put("ok", false).put("message", "Invalid email"))
                } else {
                    val code = "%06d".format(Random.nextInt(1_000_000))
                    codes[email] = code
                    println("[worker-stub] sign-in code for $email: $code")
                    reply(exchange, 200, JSONObject().put("ok", true).put("message", "Code sent to $email"))
                }
            }
            "/v1/auth/email/verify" -> {
                val email = body.optString("email").trim()
                if (codes[email] == null || codes[email] != body.optString("code").trim()) {
                    reply(exchange, 400, JSONObject().put("ok", false).put("message", "Wrong or expired code"))
                } else {
                    codes.remove(email)
                    val newToken = UUID.randomUUID().toString()
                    val user = JSONObject().put("userId", "u-" + email.hashCode().toUInt()).put("email", email)
                        .put("isLifetime", false).put("creditsBalance", credits[newToken] ?: 20)
                    users[newToken] = user
                    reply(exchange, 200, JSONObject().put("ok", true).put("token", newToken).put("user", user))
                }
            }
            "/v1/user/profile" -> {
                val user = users[token]
                if (user == null) reply(exchange, 401, JSONObject().put("ok", false).put("message", "Not signed in"))
                else reply(exchange, 200, JSONObject().put("ok", true).put("user", user))
            }
            "/v1/billing/redeem-card" -> reply(exchange, 402, JSONObject().put("ok", false)
                .put("message", "Card ${body.optString("cardKey")} was not accepted: payment required"))
            "/v1/app/update" -> {
                val name = "0.1.${latestVersionCode - 1}"
                reply(exchange, 200, JSONObject().put("latestVersionCode", latestVersionCode).put("latestVersionName", name)
                    .put("changelog", "Version $name: faster reviews.").put("isForceUpdate", false)
                    .put("downloadUrl", "$baseUrl/downloads/postspeak-$name.apk"))
            }
            "/chat/completions", "/v1/chat/completions" -> {
                val messages = body.getJSONArray("messages")
                val system = messages.getJSONObject(0).getString("content")
                lastChatSystemPrompt = system
                val user = messages.getJSONObject(messages.length() - 1).getString("content")
                val answer = if (system.contains("\"topics\"")) {
                    // Like a model, it adds languageFocus phrases only when the prompt's JSON shape names them.
                    JSONObject().put("topics", topics("en", "en", Regex("\\d+").find(user)?.value?.toInt() ?: 3,
                        system.contains("\"languageFocus\"")))
                } else {
                    JSONObject().put("issues", notices(user))
                }
                // The reply holds only model and choices, with its content wrapped in a json code
                // fence. The chat-completions API as OpenAI serves it also returns id, created and
                // usage, and its content is whatever the model wrote.
                reply(exchange, 200, JSONObject().put("model", body.optString("model")).put("choices", JSONArray().put(
                    JSONObject().put("message", JSONObject().put("role", "assistant").put("content", "```json\n$answer\n```")))))
            }
            else -> when {
                path.startsWith("/downloads/") -> stream(exchange, 256L * 1024)
                path.startsWith("/models/") -> stream(exchange, modelBytes)
                else -> reply(exchange, 404, JSONObject().put("error", "No route $path"))
            }
        }
    }

    // Plain rules: a lowercase "i" standing alone, and a word said twice in a row.
    private fun notices(transcript: String): JSONArray {
        val issues = JSONArray()
        val sentence = transcript.trim()
        Regex("\\bi\\b").find(transcript)?.let { match ->
            val phrase = transcript.substring(match.range.first, minOf(transcript.length, match.range.last + 6)).trim()
            val better = "I" + phrase.drop(1)
            issues.put(notice(phrase, better, "The pronoun \"I\" is always written in capitals.", sentence))
        }
        Regex("\\b(\\w+) \\1\\b", RegexOption.IGNORE_CASE).find(transcript)?.let { match ->
            issues.put(notice(match.value, match.groupValues[1], "The word \"${match.groupValues[1]}\" was said twice.", sentence))
        }
        return issues
    }

    private fun notice(original: String, suggested: String, explanation: String, context: String) = JSONObject()
        .put("original", original).put("suggested", suggested).put("explanation", explanation)
        .put("category", "wrong").put("priority", "P2").put("contextSentence", context)
        .put("practiceExamples", JSONArray().put("$suggested, every day.").put("Yesterday $suggested too."))

    private fun topics(target: String, native: String, count: Int, focus: Boolean) = JSONArray().apply {
        repeat(count) {
            val n = ++topicCounter
            put(JSONObject().put("id", "topic-$n").put("title", "Topic $n in $target").put("mode", "expand")
                .put("prompt", "Speak about topic $n in $target; notes in $native.").put("reason", "Generated for $target/$native")
                .put("domain", "personal_life").apply { if (focus) put("languageFocus", JSONArray().put("phrase $n in $target")) })
        }
    }

    private fun stream(exchange: HttpExchange, size: Long) {
        exchange.sendResponseHeaders(200, size)
        exchange.responseBody.use { out ->
            val buffer = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                val n = minOf(left, buffer.size.toLong()).toInt()
                out.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val stub = WorkerStub(args.firstOrNull()?.toInt() ?: 8787).start()
    println("[worker-stub] listening on ${stub.baseUrl}")
}
