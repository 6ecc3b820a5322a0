package com.garnovo.postspeak.service

import android.content.Context
import com.garnovo.postspeak.service.ai.CustomLanguageAIService
import com.garnovo.postspeak.service.ai.LanguageAIService
import com.garnovo.postspeak.service.ai.OfficialLanguageAIService

object AppServices {
    /**
     * The custom provider when it is chosen and the lifetime unlock holds, else the official
     * service for the chosen region and the signed-in user.
     */
    fun getLanguageAI(context: Context): LanguageAIService {
        val settings = SettingsManager(context)
        val authManager = MainlandAuthManager.getInstance(context)
        if (settings.useCustomProvider && authManager.isLifetimeUnlocked.value) {
            return CustomLanguageAIService(context, settings.customApiUrl, settings.customApiKey, settings.customModelName)
        }
        return OfficialLanguageAIService(
            settings.currentWorkerBaseURL,
            settings.workerToken,
            settings.installationId,
            authManager.getAuthToken()
        )
    }
}
