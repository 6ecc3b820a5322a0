/*
 * Keeps a prompt bundle for each language pair in shared preferences and refreshes it from remote
 * sync endpoints. getPrompts runs on the IO dispatcher. It parses the cached JSON and decides
 * whether a check is due, using a stored last-check timestamp. It then posts the cached version to
 * each endpoint in turn. A newly returned bundle is written back to the cache before it is
 * returned. When no endpoint gives a usable answer, the cached bundle is returned, and only a
 * missing cache makes the call throw.
 */
package com.garnovo.postspeak.service.ai

import android.content.Context
import com.garnovo.postspeak.service.SettingsManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PromptSyncService {

    /**
     * This is 24 × 60 × 60 × 1000, so one day between automatic checks.
     */
    private const val UPDATE_CHECK_INTERVAL_MS = 86400000L

    /**
     * For example, target "es" and native "en" give "promptBundle.es.en".
     */
    private fun cacheKey(targetLanguage: String, nativeLanguage: String) =
        "promptBundle.${targetLanguage}.${nativeLanguage}"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the cached [PromptBundle] for the language pair, asking the sync endpoints for a newer
     * version when forced, when nothing is cached, or when the last check is at least a day old.
     */
    suspend fun getPrompts(
        context: Context,
        targetLanguage: String,
        nativeLanguage: String,
        forceUpdateCheck: Boolean = false
    ): PromptBundle = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("postspeak_prompts", Context.MODE_PRIVATE)
        val cacheKey = cacheKey(targetLanguage, nativeLanguage)
        val checkKey = checkKey(targetLanguage, nativeLanguage)
        // A stored entry that fails to parse or lacks a field counts as no cache, which forces a
        // sync.
        val cached = prefs.getString(cacheKey, null)?.let { json ->
            runCatching {
                val obj = JSONObject(json)
                PromptBundle(
                    version = obj.getString("version"),
                    reviewPrompt = obj.getString("reviewPrompt"),
                    topicPromptTemplate = obj.getString("topicPromptTemplate")
                )
            }.getOrNull()
        }

        val lastCheck = prefs.getLong(checkKey, 0L)
        val now = System.currentTimeMillis()
        if (forceUpdateCheck || cached == null || now - lastCheck >= UPDATE_CHECK_INTERVAL_MS) {
            // The timestamp is saved before any request. A failed sync therefore still postpones
            // the next automatic check by a day, unless it is forced or the cache is empty.
            prefs.edit().putLong(checkKey, now).apply()

            // The configured endpoint is tried first, then the two fixed ones. distinct drops a
            // repeat when the configured URL matches one of them.
            val endpoints = listOf(
                SettingsManager(context).currentWorkerBaseURL.trimEnd('/'),
                SettingsManager.ASIA_WORKER_URL.trimEnd('/'),
                SettingsManager.GLOBAL_WORKER_URL.trimEnd('/')
            ).distinct()

            for (endpoint in endpoints) {
                try {
                    val url = "$endpoint/v1/prompts/sync"
                    val body = JSONObject().apply {
                        // When nothing is cached, an empty version is sent, so the server cannot
                        // match it.
                        put("version", cached?.version ?: "")
                        put("targetLanguage", targetLanguage)
                        put("nativeLanguage", nativeLanguage)
                    }.toString()

                    val request = Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Cache-Control", "no-store")
                        .post(body.toRequestBody(jsonMedia))
                        .build()

                    // use closes the response. A non-success status, an empty body (JSONObject
                    // throws) or any other exception moves on to the next endpoint.
                    client.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) return@use
                        val json = JSONObject(resp.body?.string().orEmpty())
                        val updated = json.optBoolean("updated", false)
                        val version = json.optString("version", "")
                        if (updated) {
                            val reviewPrompt = json.optString("reviewPrompt", "")
                            val topicPromptTemplate = json.optString("topicPromptTemplate", "")
                            // An update missing either prompt is ignored, and the next endpoint is
                            // tried.
                            if (reviewPrompt.isNotBlank() && topicPromptTemplate.isNotBlank()) {
                                val bundle = PromptBundle(
                                    version = version,
                                    reviewPrompt = reviewPrompt,
                                    topicPromptTemplate = topicPromptTemplate
                                )
                                prefs.edit().putString(cacheKey, JSONObject().apply {
                                    put("version", bundle.version)
                                    put("reviewPrompt", bundle.reviewPrompt)
                                    put("topicPromptTemplate", bundle.topicPromptTemplate)
                                }.toString()).apply()
                                return@withContext bundle
                            }
                        } else if (cached != null && cached.version == version) {
                            return@withContext cached
                        }
                    }
                } catch (_: Exception) {
                    // try next endpoint
                }
            }

            // When every endpoint fails, a stale cache is still returned below.
            if (cached == null) {
                throw IllegalStateException("Prompt synchronization unavailable and no local cache found")
            }
        }

        // This is reached unchanged when no check was due, or when every endpoint failed but a
        // cache exists.
        cached
    }

    private fun checkKey(targetLanguage: String, nativeLanguage: String) =
        "promptBundle.lastCheck.${targetLanguage}.${nativeLanguage}"
}
