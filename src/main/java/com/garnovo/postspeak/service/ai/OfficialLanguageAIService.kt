/*
 * Sends language-practice requests as JSON POSTs through one shared OkHttp client and turns the
 * JSON replies into values wrapped in Kotlin Result. review and fetchServiceCredits walk a list of
 * hosts, return on the first good reply, and keep only the last exception if every host fails.
 * generateTopics calls only the configured host, once. Every call runs its blocking I/O on
 * Dispatchers.IO and sends the same bearer header, plus a user-token header when one is set. The
 * two parse functions at the end map the reply arrays into domain objects and fill in defaults for
 * absent fields.
 */
package com.garnovo.postspeak.service.ai

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * installationId is a new random UUID for each instance unless the caller passes one, so a stable
 * installation header needs an explicit value.
 */
class OfficialLanguageAIService(
    private val baseURL: String = "https://api.service.example",
    private val clientToken: String = "",
    private val installationId: String = UUID.randomUUID().toString(),
    private val userToken: String? = null,
) : LanguageAIService {
    /**
     * The timeouts apply to each host attempt, so a review that falls back can wait through both
     * attempts before it returns.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    override suspend fun review(
        transcript: String,
        targetLanguage: String,
        nativeLanguage: String,
        accessMode: String
    ): Result<ReviewResult> = withContext(Dispatchers.IO) {
        // Try the configured endpoint first, then the fallback host.
        val urlCandidates = listOf(
            baseURL.trimEnd('/'),
            "https://fallback.service.example".trimEnd('/')
        ).distinct()

        var lastError: Exception? = null
        // One request id for every host, so a retry on the fallback is not charged twice.
        val quotaRequestID = UUID.randomUUID().toString()
        // distinct() means that when the trimmed baseURL equals the fallback host, that host is
        // tried once, not twice.
        for (url in urlCandidates) {
            try {
                // The payload is rebuilt for each host, but its values, quotaRequestID included,
                // stay the same.
                val payload = JSONObject().apply {
                    put("transcript", transcript)
                    put("targetLanguage", targetLanguage)
                    put("nativeLanguage", nativeLanguage)
                    put("accessMode", accessMode)
                    put("quotaRequestID", quotaRequestID)
                }
                val requestBuilder = Request.Builder()
                    .url("$url/v1/review")
                    .addHeader("Authorization", "Bearer $clientToken")
                    .addHeader("X-PostSpeak-Installation", installationId)

                // The user-token header is sent only when the token is neither null nor blank.
                if (!userToken.isNullOrBlank()) {
                    requestBuilder.addHeader("X-PostSpeak-User-Token", userToken)
                }

                val request = requestBuilder
                    .post(payload.toString().toRequestBody(jsonMedia))
                    .build()

                // use() closes the response even when the block below throws.
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // Any non-2xx status, 4xx included, throws here, and the catch below then
                    // moves on to the next host.
                    if (!response.isSuccessful) {
                        val errJson = runCatching { JSONObject(body) }.getOrNull()
                        // The message is the reply's "error" string when the body is JSON with a
                        // non-blank "error"; otherwise it is built from the status, such as "HTTP
                        // 503".
                        val message = errJson?.optString("error")?.takeIf { it.isNotBlank() }
                            ?: "HTTP ${response.code}"
                        throw IllegalStateException(message)
                    }
                    // A success body that is not valid JSON also throws, so that host counts as
                    // failed.
                    val json = JSONObject(body)
                    val suggestions = parseReviewIssues(json)
                    // This is null when the reply has no "quota" object; if "quota" is present but
                    // has no "remaining", optInt gives 0.
                    val remainingCredits = json.optJSONObject("quota")?.optInt("remaining")
                    // Returning from withContext ends the loop, so no later host is contacted.
                    return@withContext Result.success(ReviewResult(suggestions, remainingCredits))
                }
            } catch (e: Exception) {
                // Only the latest failure is kept, and earlier host errors are dropped.
                lastError = e
            }
        }

        Result.failure(lastError ?: IllegalStateException("Review request failed"))
    }

    /**
     * Uses the same host order as review, but sends the installation id in the JSON body instead
     * of a header, and reports every error as "HTTP <code>" without reading the body.
     */
    suspend fun fetchServiceCredits(): Result<Int> = withContext(Dispatchers.IO) {
        val urlCandidates = listOf(
            baseURL.trimEnd('/'),
            "https://fallback.service.example".trimEnd('/')
        ).distinct()

        var lastError: Exception? = null
        for (url in urlCandidates) {
            try {
                val payload = JSONObject().apply {
                    put("accessMode", "points")
                    put("installationID", installationId)
                }
                val requestBuilder = Request.Builder()
                    .url("$url/v1/quota")
                    .addHeader("Authorization", "Bearer $clientToken")

                if (!userToken.isNullOrBlank()) {
                    requestBuilder.addHeader("X-PostSpeak-User-Token", userToken)
                }

                val request = requestBuilder
                    .post(payload.toString().toRequestBody(jsonMedia))
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    val json = JSONObject(body)
                    // A reply with no "remaining" field yields 0, the same value as an empty
                    // balance.
                    val remaining = json.optInt("remaining", 0)
                    return@withContext Result.success(remaining)
                }
            } catch (e: Exception) {
                lastError = e
            }
        }

        Result.failure(lastError ?: IllegalStateException("Failed to fetch credits"))
    }
    /**
     * Makes one attempt against baseURL only, and each call carries a fresh quotaRequestID.
     */
    override suspend fun generateTopics(
        targetLanguage: String,
        nativeLanguage: String,
        count: Int
    ): Result<GeneratedTopicsResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("targetLanguage", targetLanguage)
            put("nativeLanguage", nativeLanguage)
            put("count", count)
            put("accessMode", "points")
            put("quotaRequestID", UUID.randomUUID().toString())
        }

        val requestBuilder = Request.Builder()
            .url(baseURL.trimEnd('/') + "/v1/topics/generate")
            .addHeader("Authorization", "Bearer $clientToken")
            .addHeader("X-PostSpeak-Installation", installationId)

        if (!userToken.isNullOrBlank()) {
            requestBuilder.addHeader("X-PostSpeak-User-Token", userToken)
        }

        val request = requestBuilder
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        // The request is built above this try, so an unparsable baseURL makes Request.Builder.url
        // throw out of the function instead of becoming a failure Result.
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val errJson = runCatching { JSONObject(body) }.getOrNull()
                    val message = errJson?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "HTTP ${response.code}"
                    // HTTP errors are returned directly here rather than thrown, using the same
                    // message rule as review.
                    return@withContext Result.failure(IllegalStateException(message))
                }

                val json = JSONObject(body)
                val topics = parseGeneratedTopics(json)
                Result.success(GeneratedTopicsResult(topics))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

/**
 * Reads at most two notices from a review reply's "issues".
 */
internal fun parseReviewIssues(json: JSONObject): List<ReviewSuggestion> {
    // A reply without an "issues" array yields an empty list.
    val issues = json.optJSONArray("issues") ?: JSONArray()
    val suggestions = mutableListOf<ReviewSuggestion>()
    // Reads no more than two entries; for example, five issues give indices 0 and 1, and one issue
    // gives only index 0.
    for (i in 0 until minOf(2, issues.length())) {
        // An entry that is not a JSON object throws here; inside review, that makes the host count
        // as failed.
        val item = issues.getJSONObject(i)
        val examples = mutableListOf<String>()
        val examplesArray = item.optJSONArray("practiceExamples")
        if (examplesArray != null) {
            for (j in 0 until examplesArray.length()) {
                examples.add(examplesArray.getString(j))
            }
        }
        suggestions.add(
            ReviewSuggestion(
                original = item.optString("original", ""),
                suggested = item.optString("suggested", ""),
                explanation = item.optString("explanation", ""),
                category = item.optString("category", "wrong"),
                priority = item.optString("priority", null),
                practiceExamples = examples,
                contextSentence = item.optString("contextSentence", null),
            )
        )
    }
    return suggestions
}

/**
 * Converts every entry of "topics" with no cap, and a missing array yields an empty list.
 */
internal fun parseGeneratedTopics(json: JSONObject): List<GeneratedTopic> {
    val topicsArray = json.optJSONArray("topics") ?: JSONArray()
    val topics = mutableListOf<GeneratedTopic>()
    for (i in 0 until topicsArray.length()) {
        val item = topicsArray.getJSONObject(i)
        topics.add(
            GeneratedTopic(
                id = item.optString("", UUID.randomUUID().toString()),
                title = item.optString("title"),
                prompt = item.optString("prompt"),
                reason = item.optString("reason", ""),
                domain = item.optString("domain", "personal_life"),
                languageFocus = item.optJSONArray("languageFocus")
                    ?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
            )
        )
    }
    return topics
}
