package com.garnovo.postspeak.service

import android.content.Context
import java.util.UUID

/**
 * The app's settings, kept in SharedPreferences. A new instance reads the same stored values.
 */
class SettingsManager(context: Context) {
    private val prefs = context.getSharedPreferences("postspeak_settings", Context.MODE_PRIVATE)

    var targetLanguage: String
        get() = prefs.getString("target_language", "en") ?: "en"
        set(value) = prefs.edit().putString("target_language", value).apply()

    var nativeLanguage: String
        get() = prefs.getString("native_language", "zh-Hans") ?: "zh-Hans"
        set(value) = prefs.edit().putString("native_language", value).apply()

    // "system", "en" or "zh-Hans"
    var appLanguage: String
        get() = prefs.getString("app_language", "system") ?: "system"
        set(value) = prefs.edit().putString("app_language", value).apply()

    var hasCompletedOnboarding: Boolean
        get() = prefs.getBoolean("has_completed_onboarding", false)
        set(value) = prefs.edit().putBoolean("has_completed_onboarding", value).apply()

    // "asia" or "global"
    var workerServerRegion: String
        get() = prefs.getString("worker_server_region", "asia") ?: "asia"
        set(value) = prefs.edit().putString("worker_server_region", value).apply()

    var useCustomProvider: Boolean
        get() = prefs.getBoolean("use_custom_provider", false)
        set(value) = prefs.edit().putBoolean("use_custom_provider", value).apply()

    var customApiUrl: String
        get() = prefs.getString("custom_api_url", "") ?: ""
        set(value) = prefs.edit().putString("custom_api_url", value).apply()

    var customApiKey: String
        get() = prefs.getString("custom_api_key", "") ?: ""
        set(value) = prefs.edit().putString("custom_api_key", value).apply()

    var customModelName: String
        get() = prefs.getString("custom_model_name", "") ?: ""
        set(value) = prefs.edit().putString("custom_model_name", value).apply()

    /**
     * The chosen region's service address; a stored "worker_url_<region>" points it elsewhere,
     * such as a service on this machine.
     */
    val currentWorkerBaseURL: String
        get() = prefs.getString("worker_url_$workerServerRegion", null)
            ?: if (workerServerRegion == "asia") ASIA_WORKER_URL else GLOBAL_WORKER_URL

    val workerToken: String
        get() = prefs.getString("worker_token", "") ?: ""

    // Where the speech model is downloaded from; null keeps the model's own address.
    val speechModelUrl: String?
        get() = prefs.getString("speech_model_url", null)

    // Made once and kept.
    val installationId: String
        get() = prefs.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation_id", it).apply() }

    companion object {
        const val ASIA_WORKER_URL = "https://postspeak.meshwrite.cn"
        const val GLOBAL_WORKER_URL = "https://api.postspeak.app"
    }
}
