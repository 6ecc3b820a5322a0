package com.garnovo.postspeak.service.ai

import android.content.Context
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
 * The user's own chat-completions provider. Its prompts come from the synced prompt bundle for the
 * language pair, or from DefaultPrompts when no bundle can be had.
 */
class CustomLanguageAIService(
    private val context: Context,
    private val apiUrl: String,
    private val apiKey: String,
    private val modelName: String,
) : LanguageAIService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    override suspend fun review(
        transcript: String,
        targetLanguage: String,
        nativeLanguage: String,
        accessMode: String
    ): Result<ReviewResult> = runCatching {
        val prompt = bundle(targetLanguage, nativeLanguage)
            ?.let { fill(it.reviewPrompt, targetLanguage, nativeLanguage, 0) }
            ?: DefaultPrompts.buildReviewPrompt(targetLanguage, nativeLanguage)
        ReviewResult(parseReviewIssues(complete(prompt, transcript)))
    }

    override suspend fun generateTopics(
        targetLanguage: String,
        nativeLanguage: String,
        count: Int
    ): Result<GeneratedTopicsResult> = runCatching {
        val prompt = bundle(targetLanguage, nativeLanguage)
            ?.let { fill(it.topicPromptTemplate, targetLanguage, nativeLanguage, count) }
            ?: DefaultPrompts.buildTopicGenerationPrompt(targetLanguage, nativeLanguage, count)
        GeneratedTopicsResult(parseGeneratedTopics(complete(prompt, "Generate $count topics.")))
    }

    private suspend fun bundle(targetLanguage: String, nativeLanguage: String): PromptBundle? =
        runCatching { PromptSyncService.getPrompts(context, targetLanguage, nativeLanguage) }.getOrNull()

    // A synced template names the languages and the count as {{targetLanguage}}, {{nativeLanguage}}
    // and {{count}}.
    private fun fill(template: String, targetLanguage: String, nativeLanguage: String, count: Int) = template
        .replace("{{targetLanguage}}", DefaultPrompts.getLanguageName(targetLanguage))
        .replace("{{nativeLanguage}}", DefaultPrompts.getLanguageName(nativeLanguage))
        .replace("{{count}}", count.toString())

    // Sends the prompt as the system message and returns the JSON object in the model's reply.
    private suspend fun complete(systemPrompt: String, userMessage: String): JSONObject = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("model", modelName)
            put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", userMessage)))
        }
        val request = Request.Builder()
            .url(apiUrl.trimEnd('/') + "/chat/completions")
            .addHeader("Authorization", "Bearer $apiKey")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val content = JSONObject(body).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
            // A reply wrapped in a markdown fence still holds one JSON object.
            JSONObject(content.substring(content.indexOf('{'), content.lastIndexOf('}') + 1))
        }
    }
}
